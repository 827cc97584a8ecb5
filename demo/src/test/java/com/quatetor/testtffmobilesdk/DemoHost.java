package com.quatetor.testtffmobilesdk;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.widget.ListView;

import com.quatetor.testtffmobilesdk.activity.ConnectedActivity;
import com.quatetor.testtffmobilesdk.activity.MainActivity;
import com.quatetor.testtffmobilesdk.service.MyService;
import com.torsavel.box.ReceiverBox;
import com.torsavel.mobile.Host;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;

/**
 * The host's part for the demo app: the stand-in box, the SDK's UdpService as Android creates it after
 * MyApplication's startTffMobileService, MyService answering MainActivity's bind, then the launcher.
 */
public final class DemoHost {
    private DemoHost() {
    }

    /**
     * The order matters. The box and UdpService are up before MainActivity is set up, and the bind
     * answer is registered before setup binds MyService. LOG is cleared first, so assertions see
     * only this run's traffic.
     */
    public static MainActivity start(String... boxArgs) throws Exception {
        ReceiverBox.LOG.clear();
        Host.startBox(boxArgs);
        Host.startUdpService();
        Application app = RuntimeEnvironment.getApplication();
        // The user has granted storage (else SplashActivity asks) and the overlay window (mirroring).
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowSettings.setCanDrawOverlays(true);
        MyService service = Robolectric.buildService(MyService.class).create().get();
        Intent bind = new Intent(app, MyService.class);
        // Robolectric answers bindService for this intent with the binder of the service created
        // above, since no real service runs.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(app, MyService.class), service.onBind(bind));
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Waits for the box in MainActivity's list, taps its connect button and opens the ConnectedActivity it starts. */
    public static ConnectedActivity connect(MainActivity main) throws Exception {
        ListView list = main.findViewById(R.id.device_listview);
        // Waits up to 15 s for exactly one row. Zero rows, or more than one, ends in the
        // AssertionError.
        if (!Host.runUntil(() -> list.getChildCount() == 1, 15000)) {
            throw new AssertionError("the box is not listed");
        }
        list.getChildAt(0).findViewById(R.id.iv_connect).performClick();
        Host.runUntil(() -> shadowOf(main).peekNextStartedActivity() != null, 5000);
        return Robolectric.buildActivity(ConnectedActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    /** Follows the activity that `from` started last: creates it from its intent. */
    public static <T extends Activity> T next(Activity from, Class<T> type) {
        // getNextStartedActivity takes the intent off the queue, so each started activity can be
        // followed only once.
        return Robolectric.buildActivity(type, shadowOf(from).getNextStartedActivity()).setup().get();
    }
}
