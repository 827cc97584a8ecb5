/*
 * Drives media casting end to end. setUp fills the media store with one video and one audio file
 * and resets the shared static state the tests read. mainWithBox starts the box and MainActivity
 * and waits for a connected selection, and the casting tests tap through VideoAudioListActivity
 * into PlayVideoActivity, checking both the screen and the lines in ReceiverBox.LOG. shown finds
 * list rows, whose ids repeat, by visibility. Two tests build VideoAudioListActivity alone to
 * check how the lists are built: one with no media provider, one with songs grouped by first
 * letter.
 */
package com.torsavel.mobile.ui.activity;

import static com.torsavel.mobile.Host.boxGot;
import static com.torsavel.mobile.Host.opened;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.torsavel.box.ReceiverBox;
import com.torsavel.mobile.Host;
import com.torsavel.mobile.MediaStoreStandIn;
import com.torsavel.mobile.R;
import com.torsavel.mobile.bean.NamedValue;
import com.torsavel.mobile.bean.TimeLabel;
import com.torsavel.mobile.common.AppStatusManager;
import com.torsavel.mobile.common.DeviceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowSettings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Issue 9: cast a video from the media tile, then control it from PlayVideoActivity. */
@RunWith(RobolectricTestRunner.class)
public class MediaCastTest {
    /**
     * It is 24 bytes long, so the box's ranged read of the whole file logs the range 0-23 of 24 in
     * tapVideoCastsItAndPauseShowsTheBoxAnswer.
     */
    static final byte[] MP4 = {0, 0, 0, 24, 'f', 't', 'y', 'p', 'i', 's', 'o', 'm', 0, 0, 2, 0, 'i', 's', 'o', 'm', 'm', 'p', '4', '1'};

    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The storage permissions are granted up front, and no test answers a permission prompt.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowSettings.setCanDrawOverlays(true);
        MediaStoreStandIn.install();
        MediaStoreStandIn.add(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "holiday.mp4", "video/mp4", MP4, 90000);
        MediaStoreStandIn.add(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "song.mp3", "audio/mpeg",
                new byte[]{'I', 'D', '3', 3, 0, 0, 0, 0, 0, 0}, 30000);
        // The log, the app status, the playing item and the selection are static and shared, so
        // each is reset here and one test's values cannot satisfy another test's waits.
        ReceiverBox.LOG.clear();
        AppStatusManager.setAppStatusWithAddress(AppStatusManager.EnumAppStatus.free, null);
        DeviceManager.nowPlaying.reset();
        DeviceManager.selectedIp = null;
        DeviceManager.connectedIp = "0.0.0.0";
        DeviceManager.pinCode = 1;
    }

    @After
    public void tearDown() {
        Host.stop();
    }

    /** The first view with this id that is on screen (list rows reuse ids). */
    static View shown(View view, int id) {
        // The search is pre-order and depth-first, so a match is returned before its children are
        // searched. isShown is false when the view or any ancestor is hidden, so a reused id in a
        // hidden row is passed over.
        if (view.getId() == id && view.isShown()) return view;
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                View found = shown(((android.view.ViewGroup) view).getChildAt(i), id);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The main screen with the stand-in box found and selected. */
    static MainActivity mainWithBox(String... boxArgs) throws Exception {
        Host.startBox(boxArgs);
        Host.startUdpService();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // All three must hold: the box's host is selected, the box's log shows the connect
        // command, and the mirror tile is at full alpha. Asserting the result fails the test
        // instead of going on with no box.
        assertTrue(Host.runUntil(() -> ReceiverBox.HOST.equals(DeviceManager.selectedIp) && boxGot("0xA3 connect")
                && main.findViewById(R.id.ll_mirror_func).getAlpha() == 1f, 15000));
        return main;
    }

    @Test
    public void tapVideoCastsItAndPauseShowsTheBoxAnswer() throws Exception {
        MainActivity main = mainWithBox();
        main.onFunctionClick(new NamedValue(main.getString(R.string.function_media), 0));
        VideoAudioListActivity list = opened(VideoAudioListActivity.class);
        assertTrue(Host.runUntil(() -> shown(list.getWindow().getDecorView(), R.id.video_left) != null, 5000));
        shown(list.getWindow().getDecorView(), R.id.video_left).performClick();
        // The play answer is awaited first, and the command and the ranged file read are then
        // checked as already logged.
        assertTrue(Host.runUntil(() -> boxGot("0xC2 play answer"), 8000));
        assertTrue(boxGot("<- 0xC1 play video \"holiday.mp4\""));
        assertTrue(boxGot("holiday.mp4 -> 206 24 bytes bytes 0-23/24"));
        Host.run(300);

        PlayVideoActivity player = opened(PlayVideoActivity.class);
        String screen = Host.screen(player, null);
        assertTrue(screen, screen.contains("holiday.mp4"));
        assertTrue(screen, screen.contains("00:01:00"));
        // The control button toggles play, so the test waits for the state text to read
        // video_pause and then checks the box's paused line.
        player.findViewById(R.id.video_control_imageView).performClick();
        assertTrue(Host.runUntil(() -> player.getString(R.string.video_pause).equals(
                ((TextView) player.findViewById(R.id.video_state_textView)).getText().toString()), 5000));
        assertTrue(boxGot("-> 0xC6 paused"));
    }

    @Test
    public void listsEndEmptyWhenTheMediaStoreGivesNoCursor() throws Exception {
        // With no provider for the MediaStore authority, the list queries get no cursor, and each
        // tab must fall back to its empty hint text rather than fail.
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, null);
        ActivityController<VideoAudioListActivity> screen = Robolectric.buildActivity(VideoAudioListActivity.class).setup();
        VideoAudioListActivity list = screen.get();
        TextView hint = list.findViewById(R.id.empty_file_hint_view);
        assertTrue(Host.runUntil(() -> list.getString(R.string.media_novideo).equals(hint.getText().toString()), 5000));
        list.findViewById(R.id.title_audio_textView).performClick();
        assertTrue(Host.runUntil(() -> list.getString(R.string.media_noaudio).equals(hint.getText().toString()), 5000));
        screen.destroy();
    }

    @Test
    public void musicControlsReachTheBoxAndStopClosesThePlayer() throws Exception {
        MainActivity main = mainWithBox();
        main.onFunctionClick(new NamedValue(main.getString(R.string.function_media), 0));
        VideoAudioListActivity list = opened(VideoAudioListActivity.class);
        list.findViewById(R.id.title_audio_textView).performClick();
        assertTrue(Host.runUntil(() -> shown(list.getWindow().getDecorView(), R.id.item_audio_screen_projection_textView) != null, 5000));
        shown(list.getWindow().getDecorView(), R.id.item_audio_screen_projection_textView).performClick();
        assertTrue(Host.runUntil(() -> boxGot("0xC2 play answer"), 8000));
        assertTrue(boxGot("<- 0xC1 play music \"song.mp3\""));
        assertTrue(boxGot("song.mp3 -> 206 10 bytes"));
        Host.run(300);
        PlayVideoActivity player = opened(PlayVideoActivity.class);
        player.findViewById(R.id.video_volumeDecrease_imageView).performClick();
        player.findViewById(R.id.video_volumeIncrease_imageView).performClick();
        SeekBar bar = player.findViewById(R.id.seekBar);
        // Progress of at least 2000 shows that the box's position reports reached the player.
        assertTrue(Host.runUntil(() -> bar.getProgress() >= 2000, 5000));
        assertEquals(View.VISIBLE, main.findViewById(R.id.circleProgressbar).getVisibility());
        // The seek rule: a move of a second or less sends nothing, a longer one sends the new position.
        SeekBar.OnSeekBarChangeListener drag = shadowOf(bar).getOnSeekBarChangeListener();
        drag.onStartTrackingTouch(bar);
        // 800 ms is under the one-second threshold, so this drag sends no seek.
        bar.setProgress(bar.getProgress() + 800);
        drag.onStopTrackingTouch(bar);
        int dragged = bar.getProgress();
        assertTrue(Host.runUntil(() -> bar.getProgress() != dragged, 3000)); // the box's progress moves it again
        drag.onStartTrackingTouch(bar);
        // A jump from about 2000 to 30000 is well over a second, so this drag sends a seek with
        // that position.
        bar.setProgress(30000);
        drag.onStopTrackingTouch(bar);
        assertTrue(Host.runUntil(() -> boxGot("0xC9 seek to 30000 ms"), 3000));
        // Exactly one seek line proves that the 800 ms drag sent nothing.
        assertEquals(1, ReceiverBox.LOG.stream().filter(l -> l.contains("0xC9 seek")).count());
        // Volume down gave 4 of 15 and up gave 5, so the box began at 5.
        assertTrue(boxGot("volume down -> 4/15") && boxGot("volume up -> 5/15"));
        player.findViewById(R.id.video_exit_textView).performClick();
        assertTrue(Host.runUntil(player::isFinishing, 5000));
        assertTrue(boxGot("-> 0xC4 media stopped"));
    }

    @Test
    public void songsUnderTheHashGroupFollowTheirLabel() throws Exception {
        for (String name : new String[]{"1984.mp3", "2001.mp3"}) {
            MediaStoreStandIn.add(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, name, "audio/mpeg",
                    new byte[]{'I', 'D', '3', 3, 0, 0, 0, 0, 0, 0}, 30000);
        }
        VideoAudioListActivity list = Robolectric.buildActivity(VideoAudioListActivity.class).setup().get();
        list.findViewById(R.id.title_audio_textView).performClick();
        ListView songs = list.findViewById(R.id.sticky_listview_audio_list);
        // Three songs in two groups give five rows, since a label row comes before each group.
        assertTrue(Host.runUntil(() -> songs.getAdapter() != null && songs.getAdapter().getCount() == 5, 5000));
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < 5; i++) {
            TimeLabel row = (TimeLabel) songs.getAdapter().getItem(i);
            rows.add(row.slot + row.display);
        }
        // slot 1 is a group's label, slot 0 a song.
        assertEquals(Arrays.asList("1S", "0S", "1#", "0#", "0#"), rows);
    }
}
