/*
 * Each test starts an UpdateServer with its own arguments, starts the demo, and opens the version
 * dialog from the overflow menu. One test follows a newer version through to its download. The
 * other checks that an older one is not offered. @After stops both the server and the box.
 */
package com.quatetor.testtffmobilesdk.component;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Environment;
import android.widget.Button;
import android.widget.TextView;

import com.quatetor.testtffmobilesdk.DemoHost;
import com.quatetor.testtffmobilesdk.R;
import com.torsavel.mobile.Host;
import com.torsavel.update.UpdateServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** Overflow menu, version: the update check against the stand-in update server, then the download. */
@RunWith(RobolectricTestRunner.class)
public class UpdateCheckTest {
    private UpdateServer server;

    @After
    public void stop() {
        server.stop();
        Host.stopBox();
    }

    @Test
    public void reportsTheNewerVersionAndDownloadsItUnderTheSignatureCheck() throws Exception {
        server = new UpdateServer("--apk", "target/resources.ap_").start();
        Activity activity = DemoHost.start();
        activity.findViewById(R.id.image_more_menu).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.ll_pop_item_version).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        final Button button = dialog.findViewById(R.id.check_update_btn);
        final TextView latest = dialog.findViewById(R.id.latst_app_version_text_value);

        button.performClick();
        // The expected label is the latest_version_text string followed by the server's version
        // string.
        String offered = activity.getString(R.string.latest_version_text) + "PL.1.2.240.191001.R";
        assertTrue(Host.runUntil(() -> latest.getText().toString().equals(offered), 5000));
        assertEquals("Upgrade now", button.getText().toString());

        // The stand-in serves an unsigned package: the download runs, the signature check refuses it.
        button.performClick();
        // The second tap downloads. The file must be fetched (logged as GET 200), saved in the
        // public Downloads folder with the same length as the file given to --apk, and then
        // refused with the "Upgrade failed" toast. No installer activity may start.
        assertTrue(Host.runUntil(() -> "Upgrade failed".equals(ShadowToast.getTextOfLatestToast()), 10000));
        assertTrue(server.log.contains("GET /apk/Mobile-rc.apk 200"));
        File apk = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "Mobile-rc.apk");
        assertEquals(new File("target/resources.ap_").length(), apk.length());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void anOlderMajorVersionWithAHigherMinorIsNotOffered() throws Exception {
        // Major 0 is below the demo's 1 although minor 5 is above its 1, so a comparison that
        // ranked minor first would offer it. The expected answer is the "latest" toast.
        server = new UpdateServer("--ota-version", "PL.0.5.240.191001.R").start();  // this demo is 1.1
        Activity activity = DemoHost.start();
        activity.findViewById(R.id.image_more_menu).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.ll_pop_item_version).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.check_update_btn).performClick();
        assertTrue(Host.runUntil(() -> activity.getString(R.string.version_latest).equals(ShadowToast.getTextOfLatestToast()), 5000));
    }
}
