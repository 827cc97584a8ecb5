/*
 * setUp fills the media store with one photo, one video and two songs, then starts and connects
 * the demo, so every test begins on ConnectedActivity. open() taps a tile, waits for the browser's
 * list and picks its first entry. Each test then checks the box's side through Host.boxGot or by
 * counting ReceiverBox.LOG lines. Host.stop runs after every test.
 */
package com.quatetor.testtffmobilesdk.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.database.Cursor;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.widget.AbsListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.quatetor.testtffmobilesdk.DemoHost;
import com.quatetor.testtffmobilesdk.R;
import com.quatetor.testtffmobilesdk.component.TouchImageView;
import com.torsavel.box.ReceiverBox;
import com.torsavel.mobile.Host;
import com.torsavel.mobile.MediaStoreStandIn;
import com.torsavel.mobile.base.HandlerManager;
import com.torsavel.mobile.sdk.TFFMobileApi;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Push a photo, a video and a song from ConnectedActivity's tiles; the box fetches each and gets the controls. */
@RunWith(RobolectricTestRunner.class)
public class MediaPushTest {
    /**
     * The photo's bytes are decoded once, when the class loads, and stored as beach.jpg.
     */
    private static final byte[] JPEG = java.util.Base64.getDecoder().decode(
            "/9j/4AAQSkZJRgABAQAAAQABAAD/2wBDAAgGBgcGBQgHBwcJCQgKDBQNDAsLDBkSEw8UHRofHh0aHBwgJC4nICIsIxwcKDcpLDAxNDQ0"
            + "Hyc5PTgyPC4zNDL/wAALCAABAAEBAREA/8QAFAABAAAAAAAAAAAAAAAAAAAACf/EABQQAQAAAAAAAAAAAAAAAAAAAAD/2gAIAQEAAD8A"
            + "KfD/2Q==");
    private ConnectedActivity connected;
    /**
     * Kept so the startTffMovie test can pass the video's real file path.
     */
    private File video;

    @Before
    public void setUp() throws Exception {
        // The store is filled before DemoHost.start, so the browsers read exactly these four
        // entries.
        MediaStoreStandIn.install();
        MediaStoreStandIn.add(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "beach.jpg", "image/jpeg", JPEG, 0);
        video = MediaStoreStandIn.add(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "holiday.mp4", "video/mp4", new byte[2048], 90000);
        // A second song gives the next button somewhere to go; the music test expects "two" after
        // pressing it.
        MediaStoreStandIn.add(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "one.mp3", "audio/mpeg", new byte[1024], 60000);
        MediaStoreStandIn.add(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "two.mp3", "audio/mpeg", new byte[1024], 60000);
        connected = DemoHost.connect(DemoHost.start());
    }

    @After
    public void stop() {
        Host.stop();
    }

    /**
     * tile is the ConnectedActivity view to tap, and list is the browser's list or grid. Waits up
     * to 5 s for at least one entry, then clicks position 0. No row view is passed, only the
     * position.
     */
    private MediaBrowserActivity open(int tile, int list) throws Exception {
        connected.findViewById(tile).performClick();
        MediaBrowserActivity browser = DemoHost.next(connected, MediaBrowserActivity.class);
        AbsListView items = browser.findViewById(list);
        assertTrue(Host.runUntil(() -> items.getAdapter() != null && items.getAdapter().getCount() > 0, 5000));
        items.performItemClick(null, 0, 0);
        return browser;
    }

    @Test
    public void photoIsFetchedAndItsZoomKeptInStep() throws Exception {
        PhotoPlayActivity play = DemoHost.next(open(R.id.push_photo_layout, R.id.photo_gridview), PhotoPlayActivity.class);
        assertTrue(Host.runUntil(() -> Host.boxGot("0xC1 play photo \"beach.jpg\""), 5000));
        assertTrue(Host.runUntil(() -> Host.boxGot("HTTP GET"), 5000));

        TouchImageView picture = (TouchImageView) ((android.view.ViewGroup) play.findViewById(R.id.pager)).getChildAt(0);
        // t is both the down time and the base for each event time. The events are DOWN at t, UP
        // at t+100 and DOWN at t+200, and the second DOWN is what completes the double tap.
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i < 3; i++) {  // a double tap zooms in
            int action = i % 2 == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_UP;
            picture.dispatchTouchEvent(MotionEvent.obtain(t, t + 100 * i, action, 100, 100, 0));
        }
        assertTrue(Host.runUntil(() -> Host.boxGot("0xD1 photo transform"), 3000));
        HandlerManager.getInstance().sendMessage(4108, new float[]{0.5f, 0.5f, 2f});  // the box's zoom (0xD2)
        Host.run(100);
        // After the box's zoom message is handled, the picture's zoom must be 2 within 0.01.
        assertEquals(2f, picture.getCurrentZoom(), 0.01f);

        play.findViewById(R.id.iv_back).performClick();
        assertTrue(Host.runUntil(() -> Host.boxGot("0xC3 stop media"), 3000));
    }

    @Test
    public void startTffMovieChecksThePathAndStopServerEndsTheFileServer() throws Exception {
        TFFMobileApi api = TFFMobileApi.getInstance();
        // The call returns 1 when the path is null or empty or the IP is null. It returns 0 only
        // with both set, and then the box must get the play command and a 206 (partial content)
        // answer for the file.
        assertEquals(1, api.startTffMovie(1, "127.0.0.1", null, -1));
        assertEquals(1, api.startTffMovie(1, "127.0.0.1", "", -1));
        assertEquals(1, api.startTffMovie(1, null, video.getPath(), -1));
        assertEquals(0, api.startTffMovie(1, "127.0.0.1", video.getPath(), -1));
        assertTrue(Host.runUntil(() -> Host.boxGot("0xC1 play video \"holiday.mp4\""), 5000));
        assertTrue(Host.runUntil(() -> Host.boxGot("/holiday.mp4 -> 206"), 5000));
        api.stopServer();
        // A connection that succeeds means the file server is still listening on 6898, so only an
        // IOException passes.
        try (Socket s = new Socket("127.0.0.1", 6898)) {
            fail("the file server still answers");
        } catch (IOException expected) {
            // stopped
        }
    }

    @Test
    public void videoPlaysAndTheControlsReachTheBox() throws Exception {
        VideoPlayActivity play = DemoHost.next(open(R.id.push_video_layout, R.id.video_gridview), VideoPlayActivity.class);
        assertTrue(Host.runUntil(() -> Host.boxGot("0xC1 play video \"holiday.mp4\""), 5000));
        assertTrue(Host.runUntil(() -> Host.boxGot("HTTP GET"), 5000));
        // Play/pause twice (2 s apart): the box answers each, the screen follows, so both reach the box.
        play.findViewById(R.id.video_play_stop_img).performClick();
        Host.run(2100);
        play.findViewById(R.id.video_play_stop_img).performClick();
        // Both lines must be present; one alone means the second tap never reached the box.
        assertTrue(Host.runUntil(() -> Host.boxGot("0xC5 pause") && Host.boxGot("0xC7 resume"), 3000));
        TextView state = play.findViewById(R.id.video_play_status_text);
        assertTrue(Host.runUntil(() -> state.getText().length() > 0, 3000));
        play.findViewById(R.id.video_vol_mute_img).performClick();
        assertTrue(Host.runUntil(() -> Host.boxGot("volume down"), 3000));
        play.findViewById(R.id.video_vol_max_img).performClick();
        assertTrue(Host.runUntil(() -> Host.boxGot("volume set 100"), 3000));
        SeekBar progress = play.findViewById(R.id.video_progress_seekbar);
        // The test mimics a drag by calling the listener by hand: start tracking, move to 30000,
        // stop tracking. The box must then log a seek to 30000 ms.
        SeekBar.OnSeekBarChangeListener drag = shadowOf(progress).getOnSeekBarChangeListener();
        drag.onStartTrackingTouch(progress);
        progress.setProgress(30000);
        drag.onStopTrackingTouch(progress);
        assertTrue(Host.runUntil(() -> Host.boxGot("0xC9 seek to 30000 ms"), 3000));
    }

    @Test
    public void aSongThatEndedPlaysAgainFromItsRow() throws Exception {
        // Set before the song starts. The test then waits for the box to report the media's end,
        // and 500 ms later taps the same row; that must give a second "0xC1 play music" line.
        Host.box.duration = 2000;
        MediaBrowserActivity browser = open(R.id.push_music_layout, R.id.music_listview);
        assertTrue(Host.runUntil(() -> Host.boxGot("media stopped (end reached)"), 5000));
        Host.run(500);
        ((AbsListView) browser.findViewById(R.id.music_listview)).performItemClick(null, 0, 0);
        assertTrue(Host.runUntil(() -> ReceiverBox.LOG.stream().filter(l -> l.contains("0xC1 play music")).count() == 2, 5000));
    }

    @Test
    public void leavingThePhotosBeforeTheirListIsReadEndsCleanly() throws Exception {
        // Serves MediaStore.AUTHORITY with the held store for this test, so the browser's query
        // blocks. The browser is built by hand from the recorded intent, its loading dialog is
        // taken, and then the browser is destroyed while the query is still waiting.
        Robolectric.buildContentProvider(HeldMediaStore.class).create(MediaStore.AUTHORITY);
        connected.findViewById(R.id.push_photo_layout).performClick();
        ActivityController<MediaBrowserActivity> browser = Robolectric.buildActivity(MediaBrowserActivity.class,
                shadowOf(connected).getNextStartedActivity()).setup();
        Dialog loading = ShadowDialog.getLatestDialog();
        browser.pause().stop().destroy();
        assertFalse(loading.isShowing());  // gone with its screen, not left to the list's late answer
        // Releases the held query only after the screen is gone. Host.run gives its late answer
        // time to arrive, so a crash on the finished screen would show here.
        HeldMediaStore.held.countDown();
        Host.run(300);
    }

    /** A media store that answers only when the test lets it, as a slow one does. */
    public static class HeldMediaStore extends MediaStoreStandIn {
        /**
         * Static, with a count of 1 and no reset: once counted down, every later query in the same
         * JVM passes straight through.
         */
        static final CountDownLatch held = new CountDownLatch(1);

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            try {
                // Waits at most 5 s. If never released, the query still runs after that, and an
                // interrupt restores the thread's flag and queries anyway.
                held.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            return super.query(uri, projection, selection, args, sortOrder);
        }
    }

    @Test
    public void musicPlaysNextPausesAndOpensItsScreen() throws Exception {
        // The order is: play the first song, tap next 2.1 s later (a second play line), tap pause
        // 0.5 s after that (0xC5), then tap the bottom bar to open MusicPlayActivity. That screen
        // must show the second song's name, with or without ".mp3".
        MediaBrowserActivity browser = open(R.id.push_music_layout, R.id.music_listview);
        assertTrue(Host.runUntil(() -> Host.boxGot("0xC1 play music"), 5000));
        Host.run(2100);
        browser.findViewById(R.id.music_bottom_next_img).performClick();
        assertTrue(Host.runUntil(() -> ReceiverBox.LOG.stream().filter(l -> l.contains("0xC1 play music")).count() == 2, 5000));
        Host.run(500);
        browser.findViewById(R.id.music_bottom_play_stop_img).performClick();
        assertTrue(Host.runUntil(() -> Host.boxGot("0xC5 pause"), 3000));
        browser.findViewById(R.id.music_bottom_ctl_layout).performClick();
        MusicPlayActivity music = DemoHost.next(browser, MusicPlayActivity.class);
        assertEquals("two", ((TextView) music.findViewById(R.id.music_play_name_text)).getText().toString().replace(".mp3", ""));
    }
}
