package com.torsavel.mobile;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torsavel.box.ReceiverBox;
import com.torsavel.mobile.component.net.UdpService;
import com.torsavel.mobile.ui.ClientApplication;
import com.torsavel.update.UpdateServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.concurrent.Callable;

/**
 * The host's part of a run under Robolectric: what Android does for the app (create the service it
 * starts, answer its bind, let time pass while its threads talk to the network) and the stand-in
 * receiver box on loopback. Used by the start commands and the tests of both apps.
 */
public final class Host {
    /**
     * Holds the box from the last startBox. stopBox stops it and sets this back to null.
     */
    public static ReceiverBox box;

    static {
        // The apps' outside update hosts and network probes point at the stand-in update server's
        // loopback address (com.torsavel.update.UpdateServer), so no run reaches outside.
        UpdateServer.useLoopback();
        // The native graphics runtime looks up its java.nio classes on first use; done here on the main
        // thread, before the app's decoder threads race each other to it (which aborts the process).
        Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).copyPixelsToBuffer(ByteBuffer.allocate(4));
    }

    private Host() {
    }

    /** Starts the stand-in box on 127.0.0.1 and points the app's scan at it. */
    public static ReceiverBox startBox(String... args) throws IOException {
        // Set before the box starts, so the scan is already aimed at loopback when the box begins
        // answering.
        UdpService.scanAddress = ReceiverBox.HOST;
        box = new ReceiverBox(args).start();
        return box;
    }

    public static void stopBox() {
        if (box != null) {
            box.stop();
            box = null;
        }
    }

    /**
     * Ends a test's run: the app's UdpService is destroyed, as the process ends on a phone, and the box
     * stops. A service left running would see the box's heartbeat stop and end the next test's cast.
     */
    public static void stop() {
        // This is null when the app never created its UdpService, as in runs that do not start
        // one.
        if (ClientApplication.getInstance().udpService != null) {
            ClientApplication.getInstance().udpService.onDestroy();
        }
        stopBox();
    }

    /** Whether the stand-in box has logged a line with this part. */
    public static boolean boxGot(String part) {
        return ReceiverBox.LOG.stream().anyMatch(line -> line.contains(part));
    }

    /** Creates UdpService as Android would for startService, and answers bindService with its binder. */
    public static UdpService startUdpService() {
        Application app = RuntimeEnvironment.getApplication();
        // create() runs onCreate only. Registering the binder below makes the app's bindService
        // connect to this same instance.
        UdpService service = Robolectric.buildService(UdpService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, UdpService.class),
                service.onBind(new Intent(app, UdpService.class)));
        return service;
    }

    /** Creates the services that the app asked Android to start (UdpService aside: startUdpService makes it). */
    public static void startRequestedServices() throws ClassNotFoundException {
        Application app = RuntimeEnvironment.getApplication();
        // Drains the started-service queue. Each intent is taken once, so a later call creates
        // only services requested since.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            if (type != UdpService.class) {
                // Flags 0 and start id 1, as for a first start.
                Robolectric.buildService(type, intent).create().startCommand(0, 1);
            }
        }
    }

    /** Runs the main looper for the given time while the app's network threads work. */
    public static void run(long millis) {
        // The bound is wall-clock time. Each step sleeps 25 ms, so 1000 ms gives at most about 40
        // steps.
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            step();
        }
    }

    /** Runs the main looper until the condition holds or the time is up; returns whether it held. */
    public static boolean runUntil(Callable<Boolean> condition, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        // A do-while, so the condition is checked at least once even when millis is 0.
        do {
            // The main looper runs first, so what the test's own call posted is handled before the check.
            step();
            if (condition.call()) {
                return true;
            }
        } while (System.currentTimeMillis() < end);
        return false;
    }

    private static void step() {
        // idleFor advances the looper's clock 25 ms and runs what is due. The sleep gives the
        // app's real threads 25 ms of wall time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
        try {
            Thread.sleep(25);
        } catch (InterruptedException e) {
            // Restores the interrupt flag for the caller; the step itself still returns normally.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * A finger put down on the middle of target, moved dy pixels down and lifted, sent to root as its
     * window sends it: the views on the way decide which one gets the move and the lift.
     */
    public static void finger(View root, View target, float dy) {
        float x = target.getWidth() / 2f, y = target.getHeight() / 2f;
        // Sums each ancestor's offset up to root. target must lie inside root, or the walk leaves
        // the tree before reaching it.
        for (View v = target; v != root; v = (View) v.getParent()) {
            x += v.getLeft();
            y += v.getTop();
        }
        long t = SystemClock.uptimeMillis();
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < actions.length; i++) {
            // Events are 30 ms apart. Only ACTION_DOWN uses the start y; the move and the lift are
            // at y + dy.
            root.dispatchTouchEvent(MotionEvent.obtain(t, t + 30 * i, actions[i], x, i == 0 ? y : y + dy, 0));
        }
    }

    /** Opens the screen that the app last asked to start with the given class. */
    public static <T extends Activity> T opened(Class<T> type) {
        Intent intent;
        do {
            // Intents for other classes are consumed on the way and are not seen again.
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        } while (intent != null && !type.getName().equals(intent.getComponent().getClassName()));
        assertTrue("not started: " + type.getSimpleName(), intent != null);
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Draws the activity's window into a PNG and returns the texts that it shows, one per line. */
    public static String screen(Activity activity, File png) throws IOException {
        return screen(activity.getWindow().getDecorView(), png);
    }

    /** Draws a window's view tree into a PNG (when png is given) and returns the texts that it shows. */
    public static String screen(View root, File png) throws IOException {
        // A view never laid out has no size, so no PNG is written, but its texts are still
        // returned.
        if (png != null && root.getWidth() > 0 && root.getHeight() > 0) {
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
        StringBuilder texts = new StringBuilder();
        collect(root, texts);
        return texts.toString();
    }

    private static void collect(View view, StringBuilder texts) {
        // Hidden and gone views are skipped together with their whole subtrees.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
