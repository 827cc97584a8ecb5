/*
 * Inflates every layout resource in the app's R.layout class. It uses a real activity context and
 * a throwaway parent. Every failure is collected so a single run reports all broken layouts
 * together, not just the first one.
 */
package com.torsavel.mobile.res;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import com.torsavel.mobile.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/** Every layout of the phone app inflates, custom views included. */
@RunWith(RobolectricTestRunner.class)
public class LayoutsInflateTest {
    @Test
    public void everyAppLayoutInflates() throws Exception {
        // A set-up activity provides a themed context, which custom views and theme attributes in
        // the layouts need when they are inflated.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LayoutInflater inflater = LayoutInflater.from(activity);
        List<String> failed = new ArrayList<>();
        // Reads each public static int field of R.layout by reflection, so layouts added later are
        // covered without changing this test.
        for (Field field : R.layout.class.getFields()) {
            // zxing's own layouts are <merge> pieces that only inflate inside their parent.
            if (field.getName().startsWith("zxing_")) {
                continue;
            }
            try {
                // A fresh FrameLayout acts as the parent so the root's layout parameters are
                // resolved. Passing attachToRoot as false keeps the view from being added to it.
                inflater.inflate(field.getInt(null), new FrameLayout(activity), false);
            } catch (RuntimeException e) {
                // Only RuntimeException is caught, so an inflate error is recorded against the
                // layout's field name and the loop moves on to the remaining layouts.
                failed.add(field.getName() + ": " + e);
            }
        }
        assertTrue(failed.toString(), failed.isEmpty());
    }
}
