/*
 * Starts the box with PIN 1234, connects, and taps the mirror tile. The test types the PIN into
 * the dialog and grants the capture prompt through the HostProjectionManager shadow. The box must
 * then log a mirror start with that PIN, the label must switch to the stop text, and a
 * notification must be posted under id 100. Sending that notification's switch broadcast must stop
 * mirroring and turn the label back. Host.stopBox runs after the test.
 */
package com.quatetor.testtffmobilesdk.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.widget.EditText;
import android.widget.TextView;

import com.quatetor.testtffmobilesdk.DemoHost;
import com.quatetor.testtffmobilesdk.R;
import com.torsavel.mobile.Host;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;

/** Mirror from ConnectedActivity with the box's 4-digit PIN; the notification's switch stops it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MirrorPinTest.HostProjectionManager.class)
public class MirrorPinTest {
    @After
    public void stopBox() {
        Host.stopBox();
    }

    @Test
    public void mirrorStartsWithThePinAndTheNotificationSwitchStopsIt() throws Exception {
        ConnectedActivity connected = DemoHost.connect(DemoHost.start("--pin", "1234"));
        connected.findViewById(R.id.mirror_layout).performClick();
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.input_edit)).setText("1234");
        Intent prompt = shadowOf(connected).getNextStartedActivityForResult().intent;
        // Answers the prompt with RESULT_OK; getMediaProjection in the shadow turns that result
        // into a projection.
        shadowOf(connected).receiveResult(prompt, Activity.RESULT_OK, new Intent("consent"));

        TextView label = connected.findViewById(R.id.tv_start_mirror);
        assertTrue(Host.runUntil(() -> Host.boxGot("mirror start pin=1234"), 5000));
        assertTrue(Host.runUntil(() -> connected.getString(R.string.stop_mirror).equals(label.getText().toString()), 5000));
        NotificationManager nm = (NotificationManager) connected.getSystemService(Context.NOTIFICATION_SERVICE);
        // The test expects the app to post under id 100, and only checks that some flags are set.
        Notification shown = shadowOf(nm).getNotification(100);
        assertTrue(shown.flags != 0);

        // The notification's switch: the PendingIntent it carries, sent as the system does on a tap.
        Intent switchIntent = new Intent("com.torsavel.sdk.action.NOTIFICATION_SWITCH_ON_OFF").setPackage(connected.getPackageName());
        // With FLAG_NO_CREATE, getBroadcast returns the PendingIntent the app already made for
        // this action, package and request code 1, or null if it made none. A null here throws on
        // send() and fails the test.
        PendingIntent.getBroadcast(connected, 1, switchIntent, PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE).send();
        assertTrue(Host.runUntil(() -> Host.boxGot("0xB3 mirror stop"), 5000));
        assertTrue(Host.runUntil(() -> connected.getString(R.string.start_mirror).equals(label.getText().toString()), 5000));
    }

    /** The system's capture consent: a granted prompt gives a projection. */
    @Implements(MediaProjectionManager.class)
    public static class HostProjectionManager {
        @Implementation
        protected Intent createScreenCaptureIntent() {
            // The intent only needs to exist so the test can answer it; its action is fixed.
            return new Intent("android.media.projection.CAPTURE_CONSENT");
        }

        @Implementation
        protected MediaProjection getMediaProjection(int resultCode, Intent data) {
            // Any result other than RESULT_OK gives null, as a refused prompt does.
            return resultCode == Activity.RESULT_OK ? Shadow.newInstanceOf(MediaProjection.class) : null;
        }
    }
}
