/*
 * Opens the remote tile against a box started with --pin 1234 through
 * RemoteControlJobTest.openTile and builds RemoteControlActivity from the intent the tap started.
 * It then types 1234 into the PIN dialog and checks that the box logs the remote-control command
 * with that PIN.
 */
package com.torsavel.mobile.ui.activity;

import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;

import com.torsavel.mobile.Host;
import com.torsavel.mobile.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** A box with its PIN flag on: the tile's screen asks for the PIN and the box gets it. */
@RunWith(RobolectricTestRunner.class)
public class PinBoxTest {
    @After
    public void stopBox() {
        Host.stopBox();
    }

    @Test
    public void aTileOfAPinBoxAsksForThePin() throws Exception {
        Intent intent = RemoteControlJobTest.openTile(R.string.function_remote, "--pin", "1234");
        Robolectric.buildActivity(RemoteControlActivity.class, intent).setup();
        // The et_pin_code check tells the PIN dialog apart from any other dialog that is the
        // latest one.
        assertTrue(Host.runUntil(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.et_pin_code) != null, 5000));
        Dialog pin = ShadowDialog.getLatestDialog();
        ((EditText) pin.findViewById(R.id.et_pin_code)).setText("1234");
        pin.findViewById(R.id.dialog_ok).performClick();
        // boxLogged waits for the line, since the PIN reaches the box after the click.
        assertTrue(RemoteControlJobTest.boxLogged("<- 0xE1 remote control pin=1234"));
    }
}
