/*
 * Runs the receiver-screen activity against a running box under Robolectric with native graphics,
 * so the pixels of the shown bitmap can be read back. Each test gets its intent from
 * RemoteControlJobTest.openTile, builds the activity with it and polls with Host.runUntil until a
 * condition holds or the limit runs out. Extra arguments after the tile name ("--refuse", "screen"
 * or "frames") change how the box answers. The tests check frames that change, a single close
 * report when the box stops, and the toast shown when the activity closes itself.
 */
package com.torsavel.mobile.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.ImageView;

import com.torsavel.mobile.Host;
import com.torsavel.mobile.R;
import com.torsavel.mobile.base.HandlerManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** Issue 12: the receiver-screen tile shows the box's TV pictures, changing; refusal and silence close it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ServerScreenJobTest {

    @After
    public void tearDown() {
        Host.stop();
    }

    /**
     * A pixel value of 0 stands for "no picture yet", both for a missing or non-bitmap drawable
     * and for a frame whose pixel at (5, 5) is fully transparent black.
     */
    private static int shownPixel(ImageView view) {
        if (!(view.getDrawable() instanceof BitmapDrawable)) {
            return 0;
        }
        Bitmap b = ((BitmapDrawable) view.getDrawable()).getBitmap();
        return b.getPixel(5, 5);
    }

    @Test
    public void tvFramesShowAndChange() throws Exception {
        Intent intent = RemoteControlJobTest.openTile(R.string.function_server_screen);
        ActivityController<ServerScreenNewActivity> controller =
                Robolectric.buildActivity(ServerScreenNewActivity.class, intent).setup();
        ServerScreenNewActivity screen = controller.get();
        final ImageView image = screen.findViewById(R.id.iv_server_screen);
        // The first wait only proves that some frame arrived; the second wait needs a frame whose
        // sampled pixel differs from that one, which shows that the tile keeps updating.
        assertTrue(Host.runUntil(() -> shownPixel(image) != 0, 6000));
        final int first = shownPixel(image);
        assertTrue(Host.runUntil(() -> shownPixel(image) != first, 4000));
        assertNotEquals(first, shownPixel(image));
        // The box log must hold the 0xED request and a second picture, so at least two frames went
        // over the wire.
        assertTrue(RemoteControlJobTest.boxLogged("0xED TV picture request"));
        assertTrue(RemoteControlJobTest.boxLogged("TV picture #2"));
        // Saves a picture of the activity to target/server-screen.png.
        Host.screen(screen, new File("target/server-screen.png"));
        controller.pause().stop().destroy();
    }

    @Test
    public void streamClosedByTheBoxIsReportedOnce() throws Exception {
        Intent intent = RemoteControlJobTest.openTile(R.string.function_server_screen);
        ServerScreenNewActivity screen = Robolectric.buildActivity(ServerScreenNewActivity.class, intent).setup().get();
        final ImageView image = screen.findViewById(R.id.iv_server_screen);
        assertTrue(Host.runUntil(() -> shownPixel(image) != 0, 6000));
        // A one-element array, because the anonymous Handler can only capture effectively final
        // locals but still needs to bump the count.
        final int[] broken = {0};
        Handler counter = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Only messages whose what is 4235 are counted; every other message that
                // HandlerManager passes on is ignored.
                if (msg.what == 4235) {
                    broken[0]++;
                }
            }
        };
        // The handler is registered under its own hashCode as key; it is removed before the
        // assertion so that it does not keep counting after the test.
        HandlerManager.getInstance().addHandler(counter.hashCode(), counter);
        Host.stopBox();
        assertTrue(Host.runUntil(() -> broken[0] > 0, 3000));
        // After the first report, 500 more are run so that a duplicate report would have time to
        // arrive and push the count to 2.
        Host.run(500);
        HandlerManager.getInstance().removeHandler(counter);
        assertEquals(1, broken[0]);
    }

    @Test
    public void refusedScreenCloses() throws Exception {
        // With "--refuse", "screen" the box turns down the request, and the activity must finish
        // and toast screen_noshare.
        Intent intent = RemoteControlJobTest.openTile(R.string.function_server_screen, "--refuse", "screen");
        ServerScreenNewActivity screen = Robolectric.buildActivity(ServerScreenNewActivity.class, intent).setup().get();
        assertTrue(Host.runUntil(screen::isFinishing, 6000));
        assertEquals(screen.getString(R.string.screen_noshare), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void silentStreamClosesAfterTenSeconds() throws Exception {
        // With "--refuse", "frames" no pictures arrive; the 15000 limit leaves room for the
        // ten-second silence before the activity finishes with request_timeout.
        Intent intent = RemoteControlJobTest.openTile(R.string.function_server_screen, "--refuse", "frames");
        ServerScreenNewActivity screen = Robolectric.buildActivity(ServerScreenNewActivity.class, intent).setup().get();
        assertTrue(Host.runUntil(screen::isFinishing, 15000));
        assertEquals(screen.getString(R.string.request_timeout), ShadowToast.getTextOfLatestToast());
    }
}
