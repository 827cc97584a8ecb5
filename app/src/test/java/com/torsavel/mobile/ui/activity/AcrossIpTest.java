package com.torsavel.mobile.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.EditText;
import android.widget.TextView;

import com.torsavel.box.ReceiverBox;
import com.torsavel.mobile.Host;
import com.torsavel.mobile.R;
import com.torsavel.mobile.common.DeviceManager;
import com.torsavel.mobile.util.TransmitPrefs;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Settings' across-IP switch, then connecting by a typed address: the box's, and one with no box. */
@RunWith(RobolectricTestRunner.class)
public class AcrossIpTest {
    @After
    public void stopBox() {
        Host.stopBox();
    }

    /** Picker → "across IP" → the IP dialog: types ip and confirms. */
    private static Dialog picker;

    private static void connectTo(MainActivity main, String ip) throws Exception {
        main.findViewById(R.id.tv_tip_click).performClick();
        Host.run(300);
        // The first picker seen is kept, because after one round the latest dialog is the IP
        // dialog instead of the picker.
        picker = picker != null ? picker : ShadowDialog.getLatestDialog();
        picker.findViewById(R.id.across_ip_connect).performClick();
        // The IP dialog may not exist yet, so the test polls for up to 3000 ms until the latest
        // dialog is showing and contains the address field.
        assertTrue(Host.runUntil(() -> ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.et_across_ip) != null, 3000));
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.et_across_ip)).setText(ip);
        dialog.findViewById(R.id.dialog_ok).performClick();
    }

    @Test
    public void typedAddressConnectsAndAnAddressWithNoBoxFails() throws Exception {
        Host.startBox("--name", "Office");
        Host.startUdpService();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // Before the switch is turned on, the phone is expected to find and select the box on its
        // own.
        assertTrue(Host.runUntil(() -> "127.0.0.1".equals(DeviceManager.selectedIp), 15000));

        // MainActivity is paused while settings is in front, as it would be on a device, then
        // resumed after settings is destroyed.
        main.pause();
        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class).setup();
        settings.get().findViewById(R.id.switch_view_acrossip).performClick();
        // The switch is stored as the int preference 1, where 0 is the default.
        assertEquals(1, TransmitPrefs.getValue("spkey_support_acrossip_play", 0).intValue());
        // Turning the switch on must make the phone send leave to the box, which shows in the
        // box's log as "<- 0xA7 leave".
        assertTrue(Host.runUntil(() -> ReceiverBox.LOG.stream().anyMatch(l -> l.startsWith("<- 0xA7 leave")), 3000));
        settings.pause().stop().destroy();
        main.resume();
        Host.run(300);
        // After resuming, no box is selected, so only the typed address can connect.
        assertEquals(null, DeviceManager.selectedIp);

        // Earlier lines are cleared so the acrossIp check below only matches what the typed
        // connect produced.
        ReceiverBox.LOG.clear();
        connectTo(main.get(), "127.0.0.1");
        assertTrue(Host.runUntil(() -> "127.0.0.1".equals(DeviceManager.selectedIp), 5000));
        assertEquals(main.get().getString(R.string.mobile_dev_connect_success), ShadowToast.getTextOfLatestToast());
        // The box must log acrossIp=1, which shows the typed connect carried the across-IP flag.
        assertTrue(Host.runUntil(() -> Host.boxGot("acrossIp=1"), 5000));

        // 127.0.0.2 has no box: ten retries, then the dialog says the connect failed.
        connectTo(main.get(), "127.0.0.2");
        String failed = main.get().getString(R.string.mobile_dev_connect_failed_title);
        assertTrue(Host.runUntil(() -> ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.dialog_message) != null
                && failed.contentEquals(((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_message)).getText()),
                40000));
        // A failed connect leaves nothing selected.
        assertEquals(null, DeviceManager.selectedIp);
    }
}
