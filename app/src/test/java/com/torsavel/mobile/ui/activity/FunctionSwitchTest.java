package com.torsavel.mobile.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.torsavel.box.ReceiverBox;
import com.torsavel.mobile.Host;
import com.torsavel.mobile.R;
import com.torsavel.mobile.bean.NamedValue;
import com.torsavel.mobile.common.AppStatusManager;
import com.torsavel.mobile.common.DeviceManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** A tile tapped while a video plays: the mode dialog's "stop" stops the video, then opens the tile's screen. */
@RunWith(RobolectricTestRunner.class)
public class FunctionSwitchTest {
    @After
    public void stopBox() {
        // JUnit runs this after the test whether it passed or failed, so the box started at the
        // test's start is stopped either way.
        Host.stopBox();
    }

    @Test
    public void stopThenOpenTheChosenScreen() throws Exception {
        Host.startBox("--name", "Den");
        Host.startUdpService();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(Host.runUntil(() -> "127.0.0.1".equals(DeviceManager.selectedIp), 15000));
        Host.run(500);
        // The busy status names the address that the selection wait above just confirmed.
        AppStatusManager.setAppStatusWithAddress(AppStatusManager.EnumAppStatus.played_video, "127.0.0.1");

        main.onFunctionClick(new NamedValue(main.getString(R.string.function_server_screen), 0));
        assertTrue(Host.runUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 3000));
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_ok).performClick();
        assertTrue(Host.runUntil(() -> ReceiverBox.LOG.stream().anyMatch(l -> l.startsWith("<- 0xC3 stop media")), 5000));
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(ServerScreenNewActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(Host.runUntil(AppStatusManager::isFree, 5000));
    }
}
