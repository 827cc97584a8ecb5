package com.torsavel.mobile.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.torsavel.box.ReceiverBox;
import com.torsavel.mobile.Host;
import com.torsavel.mobile.R;
import com.torsavel.mobile.common.DeviceManager;
import com.torsavel.mobile.bean.NamedValue;
import com.torsavel.mobile.component.view.device.QrCodeErrorDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** Find and connect: MainActivity scans, the stand-in box answers, the box is selected and linked. */
@RunWith(RobolectricTestRunner.class)
public class FindBoxTest {
    @After
    public void stopBox() {
        Host.stop();
    }

    @Test
    public void findsSelectsAndLosesTheBox() throws Exception {
        // The box is started with a timeout of 4, and the device expiry at the end depends on it.
        Host.startBox("--name", "Living room", "--caps", "9", "--timeout", "4");
        Host.startUdpService();
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        final TextView tip = activity.findViewById(R.id.tv_device_tip);
        assertTrue(Host.runUntil(() -> tip.getText().toString().equals("Connected to Living room(127.0.0.1)"), 15000));
        assertEquals("127.0.0.1", DeviceManager.selectedIp);
        // After it is selected, the phone must open the heartbeat link, port 7890, to the box.
        assertTrue(Host.runUntil(() -> ReceiverBox.LOG.contains("<- heartbeat link 7890 opened from 127.0.0.1"), 5000));

        // caps 9 = bits 0 (screen) and 3 (snapshot): the tiles show those functions beside the media ones.
        GridView tiles = activity.findViewById(R.id.screen_projection_function_gridView);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < tiles.getAdapter().getCount(); i++) {
            names.add(((NamedValue) tiles.getAdapter().getItem(i)).text);
        }
        assertTrue(names.contains(activity.getString(R.string.function_server_snapshoot)));
        // A function whose bit is not in the caps gets no tile.
        assertTrue(!names.contains(activity.getString(R.string.function_remote)));

        // The device dialog lists the box.
        activity.findViewById(R.id.tv_tip_click).performClick();
        Host.run(300);
        // Exactly one row is expected, because only one box is running.
        ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.lv_devices);
        assertEquals(1, list.getAdapter().getCount());

        // The box goes away: the device expires and the tip bar says so.
        Host.stopBox();
        // The expiry wait allows up to 20000 ms.
        assertTrue(Host.runUntil(() -> tip.getText().toString().equals("No device connected"), 20000));
    }

    @Test
    public void aCodeWhoseQcIsNoNumberShowsTheCodeError() {
        Host.startUdpService();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // What the code scanner hands back (IntentIntegrator.REQUEST_CODE, the SCAN_RESULT extra).
        activity.onActivityResult(0x0000c0de, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "http://wifi/?qc=x"));
        // Only a QrCodeErrorDialog that is showing passes this check.
        assertTrue(ShadowDialog.getLatestDialog() instanceof QrCodeErrorDialog && ShadowDialog.getLatestDialog().isShowing());
    }
}
