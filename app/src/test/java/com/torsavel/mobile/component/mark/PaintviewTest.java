/*
 * Checks the auto-fade timing of the Paintview pen. Two horizontal strokes are drawn a second
 * apart in a real activity window, and pixels read back from draw() show that the second stroke
 * still paints opaque red 600 ms after it was drawn and no longer does 1600 ms after. Time moves
 * only when the test idles the main looper, so the fade's posted runnables run exactly as the test
 * advances the clock.
 */
package com.torsavel.mobile.component.mark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;

/** The mark panel's pen with auto-fade: each stroke fades 1.5 s after the last finger lift. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PaintviewTest {

    /**
     * Draws one left-to-right stroke at height y from x 20 to 180, fed straight to handleTouch
     * rather than built as MotionEvents; the final ACTION_UP is the finger lift that starts the
     * stroke's fade.
     */
    private static void stroke(Paintview view, float y) {
        view.handleTouch(20, y, MotionEvent.ACTION_DOWN);
        view.handleTouch(100, y, MotionEvent.ACTION_MOVE);
        view.handleTouch(180, y, MotionEvent.ACTION_MOVE);
        view.handleTouch(180, y, MotionEvent.ACTION_UP);
    }

    /**
     * Renders the whole view into a fresh ARGB bitmap and returns one pixel, so the check sees
     * what draw() actually paints.
     */
    private static int shown(View view, int x, int y) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap.getPixel(x, y);
    }

    /**
     * Advances the main looper's clock by millis, running any runnables due within that span.
     */
    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void aSecondStrokeSoonAfterTheFirstStaysItsFullTime() {
        // commit() writes synchronously, so the preference is in place before the Paintview is
        // created.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("device_feature_pro", true).commit();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Paintview view = new Paintview(activity);
        view.setPenWidth(10);
        // In a window, as MarkService's panel is, so the fade's posted runnables run.
        activity.setContentView(view, new ViewGroup.LayoutParams(200, 200));
        // Lets the layout pass run so the view has its 200x200 size before any strokes arrive.
        idle(100);

        stroke(view, 50);
        idle(1000);
        stroke(view, 150);
        // The first stroke's fade time has passed; the second stroke, 600 ms old, still shows.
        idle(600);
        assertEquals(0xffff0000, shown(view, 100, 150));
        // A further 1000 ms makes the second stroke 1600 ms old, past its 1.5 s fade, so its
        // middle must no longer be red.
        idle(1000);
        assertNotEquals(0xffff0000, shown(view, 100, 150));
    }
}
