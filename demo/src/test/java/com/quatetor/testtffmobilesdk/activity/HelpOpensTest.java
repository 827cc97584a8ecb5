/*
 * Checks the overflow menu's path to help: a tap on the more icon, then on the help item in the
 * latest popup, must start HelpActivity, and its back button must finish that activity.
 */
package com.quatetor.testtffmobilesdk.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import com.quatetor.testtffmobilesdk.DemoHost;
import com.quatetor.testtffmobilesdk.R;
import com.torsavel.mobile.Host;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The overflow menu's help item opens HelpActivity. */
@RunWith(RobolectricTestRunner.class)
public class HelpOpensTest {
    @After
    public void stopBox() {
        Host.stopBox();
    }

    @Test
    public void helpOpensFromTheMenu() throws Exception {
        MainActivity main = DemoHost.start();
        main.findViewById(R.id.image_more_menu).performClick();
        // The menu is a PopupWindow, not one of the activity's views, so its item is found through
        // the application shadow's latest popup.
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.help_text_view).performClick();
        HelpActivity help = DemoHost.next(main, HelpActivity.class);
        help.findViewById(R.id.iv_back).performClick();
        assertEquals(true, help.isFinishing());
    }
}
