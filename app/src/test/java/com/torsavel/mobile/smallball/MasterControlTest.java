/*
 * Drives the floating control ball end to end against a box started through Host. MainActivity
 * starts FeituBoxMasterControlService, which the test picks out of the started services and runs
 * by hand. The test then waits for the ball to show the box's device count and taps through the
 * panel. Each control is checked by the line the box writes to its log. Host.runUntil polls a
 * condition within a time limit, and many of the checks depend on the earlier steps having already
 * changed what the box and SmallBallManager hold.
 */
package com.torsavel.mobile.smallball;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.torsavel.box.ReceiverBox;
import com.torsavel.mobile.Host;
import com.torsavel.mobile.R;
import com.torsavel.mobile.common.SmallBallManager;
import com.torsavel.mobile.ui.ClientApplication;
import com.torsavel.mobile.ui.activity.MainActivity;
import com.torsavel.mobile.ui.activity.RemoteControlActivity;
import com.torsavel.mobile.ui.dialog.GiveupHostPermissionDialogactivity;
import com.torsavel.mobile.util.ResourceIds;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;

/** The floating ball: the box's sending devices in the panel, and each control's command to the box. */
@RunWith(RobolectricTestRunner.class)
public class MasterControlTest {
    /**
     * Stops the box after the test, including when an assertion fails, so the next test can start
     * its own box.
     */
    @After
    public void stopBox() {
        Host.stopBox();
    }

    /**
     * Sends a down and then an up event at the same point, 50 ms apart, to the view's touch
     * dispatch. This reaches the ball's touch handling, which a performClick call would bypass.
     */
    private static void tap(View v) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5, 5, 0));
    }

    /**
     * Waits up to 5000 ms for the box's log to contain the text, using the same check the other
     * tests use.
     */
    private static boolean boxLogged(String text) throws Exception {
        return Host.runUntil(() -> Host.boxGot(text), 5000);
    }

    @Test
    public void ballListsTheBoxDevicesAndSendsEachCommand() throws Exception {
        // Overlay permission is granted before MainActivity starts, because the floating ball is a
        // window drawn over other apps.
        ShadowSettings.setCanDrawOverlays(true);
        Host.startBox("--name", "Hall", "--senders", "Laptop");
        Host.startUdpService();
        Robolectric.buildActivity(MainActivity.class).setup();
        Application app = RuntimeEnvironment.getApplication();
        // Started services are consumed one by one until the master control service's intent turns
        // up. A null result means it was never started, which fails the assertNotNull check.
        Intent started = shadowOf(app).getNextStartedService();
        while (started != null && !FeituBoxMasterControlService.class.getName().equals(started.getComponent().getClassName())) {
            started = shadowOf(app).getNextStartedService();
        }
        assertNotNull(started);
        // The service is built with the intent MainActivity sent, then created and given one start
        // command with flags 0 and start id 1.
        FeituBoxMasterControlService ball = Robolectric.buildService(FeituBoxMasterControlService.class, started)
                .create().startCommand(0, 1).get();

        // The box lists the phone (host) and the laptop: the ball shows with the count.
        assertTrue(Host.runUntil(() -> ball.floatButton.getVisibility() == View.VISIBLE
                && "2".contentEquals(ball.subText.getText()), 15000));
        // The device list is expected to arrive from the box, as the log line it writes when
        // sending shows.
        assertTrue(boxLogged("-> 0xF7 sending devices"));

        // Tap the ball: the panel opens (command 7) with both devices.
        tap(ball.floatButton);
        // The tap alone must make the box log sub=7.
        assertTrue(boxLogged("master control sub=7"));
        assertTrue(Host.runUntil(() -> ball.recyclerView.getVisibility() == View.VISIBLE
                && ball.recyclerView.getChildCount() == 2, 5000));
        RecyclerView list = ball.recyclerView;
        View laptop = list.getChildAt(0);
        // Row 0 is the laptop, so row 1 is the phone itself. The host step further down depends on
        // this order.
        assertEquals("Laptop", ((TextView) laptop.findViewById(ResourceIds.getIdResource("tv_client_name"))).getText());

        // Show the laptop on the TV (1, a finger on its name), lock it (2), snapshot (5), speak (6), preview (9).
        Host.finger(laptop, laptop.findViewById(ResourceIds.getIdResource("tv_client_name")), 0);
        // A quick second tap on the same name is dropped: the box gets the command once.
        Host.finger(laptop, laptop.findViewById(ResourceIds.getIdResource("tv_client_name")), 0);
        // Both finger calls hit the same name, and the box must log sub=1 for device 0.101.
        assertTrue(boxLogged("sub=1 device=0.101"));
        assertTrue(boxLogged("[Laptop 0.101 shown]"));
        // After a 300 ms pause the log is counted, and it must hold exactly one sub=1 line, which
        // proves the second tap was dropped.
        Host.run(300);
        assertEquals(1, ReceiverBox.LOG.stream().filter(l -> l.contains("sub=1 device=0.101")).count());
        // The row is fetched again rather than reusing laptop, because the list may have rebound
        // its child views after the show command.
        list.getChildAt(0).findViewById(ResourceIds.getIdResource("ll_img_lock")).performClick();
        assertTrue(boxLogged("[Laptop 0.101 shown locked]"));
        // The lock state is read back from the ball data SmallBallManager keeps, where entry 0 is
        // the laptop.
        assertTrue(Host.runUntil(() -> SmallBallManager.getBalls().get(0).zkLock == 1, 5000));
        ball.floatButton.findViewById(ResourceIds.getIdResource("ll_zk_wireless_snapshot")).performClick();
        // The box's status line records snapshot and speak separately: the snapshot click sets
        // snapshot=1, then the speak click sets speak=1.
        assertTrue(boxLogged("snapshot=1 speak=0"));
        ball.floatButton.findViewById(ResourceIds.getIdResource("ll_zk_wireless_speak")).performClick();
        assertTrue(boxLogged("snapshot=1 speak=1"));
        ball.floatButton.findViewById(ResourceIds.getIdResource("ll_zk_wireless_preview")).performClick();
        assertTrue(boxLogged("master control sub=9"));

        // Give up the host: the dialog's OK sends 3 and the remote control screen closes.
        RemoteControlActivity remote = Robolectric.buildActivity(RemoteControlActivity.class).setup().get();
        Host.run(500);
        // Row 1 is the phone, which is the host, so its host control opens the give-up dialog
        // instead of sending a command straight away.
        list.getChildAt(1).findViewById(ResourceIds.getIdResource("ll_img_host")).performClick();
        Host.run(300);
        // The give-up dialog activity is found among the started activities in the same way the
        // service was found above.
        Intent giveUp = shadowOf(app).getNextStartedActivity();
        while (giveUp != null && !GiveupHostPermissionDialogactivity.class.getName().equals(giveUp.getComponent().getClassName())) {
            giveUp = shadowOf(app).getNextStartedActivity();
        }
        assertNotNull(giveUp);
        // The dialog activity is built with the captured intent, and its OK button sends command 3
        // for device 0.1.
        Robolectric.buildActivity(GiveupHostPermissionDialogactivity.class, giveUp).setup();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_ok).performClick();
        assertTrue(boxLogged("sub=3 device=0.1"));
        assertTrue(Host.runUntil(remote::isFinishing, 5000));
        // Entry 1 in SmallBallManager is the phone, and its host flag must drop to 0. The service
        // reference on ClientApplication must also still be set afterwards.
        assertTrue(Host.runUntil(() -> SmallBallManager.getBalls().get(1).zkHost == 0, 5000));
        assertNotNull(ClientApplication.getInstance().masterControlService);
    }
}
