package com.torsavel.mobile;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.WindowManager;

import com.torsavel.mobile.ui.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;

/**
 * Starts the phone app the way the host does: the stand-in box on loopback, then ClientApplication and
 * the launcher activity, left running a while; then writes target/phone-screen.png and prints the screen's
 * texts. Not a test: run it with the command in the README (-Dtest=StartPhoneApp). Options:
 * -Dbox.args="--pin 1234 ..." for the box, -Drun.seconds=N for how long the app runs.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartPhoneApp {
    @Test
    public void start() throws Exception {
        String args = System.getProperty("box.args", "").trim();
        // Splits on runs of spaces. An empty property gives no arguments at all rather than one
        // empty argument.
        Host.startBox(args.isEmpty() ? new String[0] : args.split(" +"));
        // Started before the activity, so the activity's bindService gets this service's binder.
        Host.startUdpService();
        // The user has allowed the app to draw over other apps, so it starts the floating control ball.
        ShadowSettings.setCanDrawOverlays(true);
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Defaults to 8 seconds when run.seconds is unset.
        Host.run(1000L * Integer.getInteger("run.seconds", 8));
        // Creates the services the app asked to start during the run, then gives them 2 s to work.
        Host.startRequestedServices();
        Host.run(2000);
        System.out.println("=== screen (target/phone-screen.png) ===\n"
                + Host.screen(activity, new File("target/phone-screen.png")));
        WindowManager windows = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
        for (View overlay : ((ShadowWindowManagerImpl) Shadow.extract(windows)).getViews()) {
            // Every other window the WindowManager holds, such as the floating ball, is printed
            // without a PNG.
            if (overlay != activity.getWindow().getDecorView()) {
                System.out.println("=== overlay window ===\n" + Host.screen(overlay, null));
            }
        }
        Host.stopBox();
    }
}
