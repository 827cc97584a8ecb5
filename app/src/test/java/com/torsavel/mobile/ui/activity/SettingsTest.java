/*
 * Checks the Settings screen end to end against a box started with the name "Office". MainActivity
 * connects to the box first, then SettingsActivity is built, and its rows are clicked in turn:
 * renaming the phone through a dialog, the HD and screen-on switches, and About us. Each result is
 * read from the box log, from TransmitPrefs or from the started intent.
 */
package com.torsavel.mobile.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ImageView;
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
import org.robolectric.shadows.ShadowSettings;

/** Settings: the device name reaches the box, the switches set their preferences, About us opens. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * Stops the box after each test, even a failed one.
     */
    @After
    public void stopBox() {
        Host.stopBox();
    }

    @Test
    public void deviceNameReachesTheBoxAndRowsWork() throws Exception {
        // Makes Settings.canDrawOverlays report true, so the overlay permission counts as granted.
        ShadowSettings.setCanDrawOverlays(true);
        Host.startBox("--name", "Office");
        Host.startUdpService();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // The box logs an incoming 0xA3 connect; waiting for it ensures that the phone is
        // connected before Settings opens.
        assertTrue(Host.runUntil(() -> ReceiverBox.LOG.stream().anyMatch(l -> l.startsWith("<- 0xA3 connect")), 15000));
        // Pauses MainActivity, as happens when another screen is opened over it.
        main.pause();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();

        settings.findViewById(R.id.layoutMobileDevName).performClick();
        // The dialog is built after the click, so the test polls until it exists and holds the
        // name field.
        assertTrue(Host.runUntil(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.et_mobile_devname) != null, 3000));
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.et_mobile_devname)).setText("Anna's phone");
        dialog.findViewById(R.id.dialog_ok).performClick();
        // Saving the name must make the phone connect again, and the box must log that name in
        // quotes; the name row on screen must show it too.
        assertTrue(Host.runUntil(() -> ReceiverBox.LOG.stream()
                .anyMatch(l -> l.startsWith("<- 0xA3 connect from phone \"Anna's phone\"")), 5000));
        assertEquals("Anna's phone", ((TextView) settings.findViewById(R.id.tv_devname)).getText().toString());

        settings.findViewById(R.id.switch_view_hd).performClick();
        // One click on each switch stores a value: 2 under spkey_hd_switch and 1 under
        // spkey_screenon_switch.
        assertEquals(2, TransmitPrefs.getInt("spkey_hd_switch"));
        settings.findViewById(R.id.switch_view_screenon).performClick();
        assertEquals(1, TransmitPrefs.getInt("spkey_screenon_switch"));

        settings.findViewById(R.id.layoutAboutUs).performClick();
        // The click only queues an intent, so the test reads the intent and builds AboutUsActivity
        // from it by hand.
        Intent about = shadowOf(settings).getNextStartedActivity();
        assertEquals(AboutUsActivity.class.getName(), about.getComponent().getClassName());
        AboutUsActivity aboutUs = Robolectric.buildActivity(AboutUsActivity.class, about).setup().get();
        // About us must have a drawable set on its qr_code view.
        assertNotNull(((ImageView) aboutUs.findViewById(R.id.qr_code)).getDrawable());
        // After all these screens the loopback box is still the selected device.
        assertEquals("127.0.0.1", DeviceManager.selectedIp);
    }
}
