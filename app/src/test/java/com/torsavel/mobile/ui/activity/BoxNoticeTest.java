/*
 * Covers what the phone shows from the box: the box's own dialog and toast, and the
 * incompatible-version notice for a box started with compat id 5. It also checks that exiting with
 * back leaves the box. A temporary SecurityManager turns the app's process exit into an exception
 * the test can catch, and teardown removes it before stopping the box.
 */
package com.torsavel.mobile.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.torsavel.box.ReceiverBox;
import com.torsavel.mobile.Host;
import com.torsavel.mobile.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.security.Permission;

/** The box's notices (its own dialog and toast, an incompatible version) and leaving the box on exit. */
@RunWith(RobolectricTestRunner.class)
public class BoxNoticeTest {
    @After
    public void stopBox() {
        // The SecurityManager is removed first so the JVM exits normally again after this test.
        System.setSecurityManager(null);
        Host.stopBox();
    }

    /**
     * Returns "" when there is no dialog, when it is hidden or when it lacks the view, so a
     * polling check can read it at any moment without a null pointer.
     */
    private static String shownText(int id) {
        return ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing()
                || ShadowDialog.getLatestDialog().findViewById(id) == null ? ""
                : ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }

    @Test
    public void compatibleId5BringsTheIncompatibleDialogAndExitLeavesTheBox() throws Exception {
        // The box is started with a name, compat id 5, a toast and a dialog text. The phone is
        // expected to show both messages after connecting.
        Host.startBox("--name", "Old box", "--compat", "5", "--toast", "Welcome", "--dialog", "Box says hi");
        Host.startUdpService();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(Host.runUntil(() -> "Box says hi".equals(shownText(R.id.textview_msg)), 15000));
        assertEquals("Welcome", ShadowToast.getTextOfLatestToast());
        // The box's dialog is dismissed first so the next latest dialog is the
        // incompatible-version one.
        ShadowDialog.getLatestDialog().findViewById(R.id.textview_iknow).performClick();

        main.findViewById(R.id.screen_projection_control_textView).performClick();
        // Only the part of the message before the box name is compared, with the name checked
        // separately. This keeps the check working wherever the template puts the name.
        String incompatible = main.getString(R.string.app_incompatible_version, "Old box");
        String start = incompatible.substring(0, incompatible.indexOf("Old box"));
        assertTrue(Host.runUntil(() -> shownText(R.id.textview_msg).startsWith(start)
                && shownText(R.id.textview_msg).contains("Old box"), 5000));

        // Back twice: the phone leaves the box, then the process ends (caught here).
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        // The first back press only shows the exit tip.
        main.onBackPressed();
        assertEquals(main.getString(R.string.exit_tip), ShadowToast.getTextOfLatestToast());
        // The second press exits with status 0, which arrives here as the exception. The leave
        // message must still reach the box.
        try {
            main.onBackPressed();
        } catch (SecurityException expected) {
            assertEquals("exit 0", expected.getMessage());
        }
        assertTrue(Host.runUntil(() -> ReceiverBox.LOG.stream().anyMatch(l -> l.startsWith("<- 0xA7 leave")), 3000));
    }
}
