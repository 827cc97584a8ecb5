package com.quatetor.testtffmobilesdk;

import android.app.Activity;

import com.torsavel.mobile.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * Starts the SDK demo app the way the host does: the stand-in box on loopback, then MyApplication (which
 * starts the SDK's service) and the launcher activity, left running a while; then writes
 * target/demo-screen.png and prints the screen's texts. Not a test: run it with the command in the README
 * (-Dtest=StartDemoApp). Options: -Dbox.args="--pin 1234 ..." for the box, -Drun.seconds=N for how long.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartDemoApp {
    @Test
    public void start() throws Exception {
        // Box arguments are split on runs of spaces. A blank property passes no arguments, because
        // "".split would give one empty argument.
        String args = System.getProperty("box.args", "").trim();
        Activity activity = DemoHost.start(args.isEmpty() ? new String[0] : args.split(" +"));
        // The run time is in milliseconds: the default of 8 seconds gives 8000.
        Host.run(1000L * Integer.getInteger("run.seconds", 8));
        System.out.println("=== screen (target/demo-screen.png) ===\n"
                + Host.screen(activity, new File("target/demo-screen.png")));
        Host.stopBox();
    }
}
