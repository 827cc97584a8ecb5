package com.torsavel.mobile.component.photo;

import static com.torsavel.mobile.Host.boxGot;
import static com.torsavel.mobile.Host.opened;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Environment;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;

import com.torsavel.box.ReceiverBox;
import com.torsavel.mobile.Host;
import com.torsavel.mobile.R;
import com.torsavel.mobile.ScannedMediaStore;
import com.torsavel.mobile.base.HandlerManager;
import com.torsavel.mobile.bean.NamedValue;
import com.torsavel.mobile.common.AppStatusManager;
import com.torsavel.mobile.common.DeviceManager;
import com.torsavel.mobile.ui.activity.MainActivity;
import com.torsavel.mobile.ui.activity.PhotosListActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.net.Socket;
import java.util.List;
import java.util.stream.Collectors;

/** Issue 8: cast photos from the image tile and page, rotate, zoom and stop them on the TV. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoCastTest {
    /**
     * Set by setUp; beach is backdated 1000 ms and city 2000 ms, so beach is the newer picture and
     * the one the list shows first.
     */
    File beach, city;

    @Before
    public void setUp() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowSettings.setCanDrawOverlays(true);
        // Installed before the files are written, because jpeg registers each file with this
        // store.
        ScannedMediaStore.install();
        beach = jpeg("DCIM/Camera/beach.jpg", Color.BLUE, 1000);
        city = jpeg("DCIM/Camera/city.jpg", Color.RED, 2000);
        // LOG is static, so it is emptied here and boxGot then sees only this test's traffic.
        ReceiverBox.LOG.clear();
    }

    @After
    public void tearDown() {
        Host.stop();
    }

    /** A real JPEG in external storage, registered with the media store. */
    static File jpeg(String path, int color, long age) throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), path);
        file.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // Backdating must come before register, which copies lastModified into datetaken and
        // date_modified, so age decides the list order.
        file.setLastModified(System.currentTimeMillis() - age);
        ScannedMediaStore.register(file);
        return file;
    }

    /** The main screen with the stand-in box found and selected; then a tap on the tile named text. */
    public static void tapTile(String text, String... boxArgs) throws Exception {
        // Selection, PIN and status are static, so they are reset first and the wait below sees
        // this run's discovery, not a leftover selection.
        DeviceManager.selectedIp = null;
        DeviceManager.pinCode = 1;
        AppStatusManager.setAppStatus(AppStatusManager.EnumAppStatus.free);
        Host.startBox(boxArgs);
        Host.startUdpService();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Waits up to 15 s for the box to be found and selected and for the mirror tile to be
        // fully opaque, and only then taps.
        assertTrue(Host.runUntil(() -> DeviceManager.selectedIp != null
                && main.findViewById(R.id.ll_mirror_func).getAlpha() == 1.0f, 15000));
        // What the function grid's tile calls (the grid lays out only the tiles that fit the screen).
        main.onFunctionClick(new NamedValue(text, 0));
    }

    /** Taps the first photo of the list screen opened from the image tile. */
    static PhotosListActivity tapFirstPhoto(String... boxArgs) throws Exception {
        tapTile(RuntimeEnvironment.getApplication().getString(R.string.function_image), boxArgs);
        PhotosListActivity list = opened(PhotosListActivity.class);
        GridView grid = list.findViewById(R.id.photo_chart_gridView);
        // Two cells, one for each registered picture.
        assertTrue(Host.runUntil(() -> grid.getChildCount() == 2, 5000));
        // The first cell shows the newest photo's own picture (blue), not the grey placeholder.
        assertTrue(Host.runUntil(() -> {
            int c = centre(grid.getChildAt(0).findViewById(R.id.item_video_list_imageView));
            // Loose thresholds rather than exact blue, since JPEG compression and scaling shift
            // the colour slightly.
            return Color.blue(c) > 200 && Color.red(c) < 60 && Color.green(c) < 60;
        }, 5000));
        grid.getChildAt(0).performClick();
        return list;
    }

    /** The colour that the view draws at its middle. */
    static int centre(View view) {
        // Draws into a bitmap of the view's size, so the view must already be laid out;
        // createBitmap rejects a zero width or height.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap.getPixel(view.getWidth() / 2, view.getHeight() / 2);
    }

    static List<String> rotations() {
        // Only the box's rotate lines, in log order, so a test can count them before an action and
        // then index the line that action caused.
        return ReceiverBox.LOG.stream().filter(line -> line.contains("0xCF rotate photo to")).collect(Collectors.toList());
    }

    static boolean fileServerUp() {
        // A successful connect to port 6898 on loopback counts as the server being up; any
        // exception, such as a refused connection, counts as down.
        try (Socket s = new Socket("127.0.0.1", 6898)) {
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    @Test
    public void tapPhotoCastsItThenSwipeRotateZoomAndBackReachTheBox() throws Exception {
        tapFirstPhoto();
        assertTrue(Host.runUntil(() -> boxGot("-> 0xC2 play answer"), 8000));
        assertTrue(boxGot("<- 0xC1 play photo \"beach.jpg\""));
        // The served size must equal the file's length, so the box received the whole picture.
        assertTrue(boxGot("beach.jpg -> 200 " + beach.length() + " bytes"));
        Host.run(300);
        PagerActivity pager = opened(PagerActivity.class);
        assertTrue(Host.runUntil(() -> pager.touchImageView != null && pager.touchImageView.getDrawable() != null, 5000));
        Host.run(300);

        ((ViewPager) pager.findViewById(R.id.pager)).setCurrentItem(1, false);
        // Moving to the second page casts city, which the box then fetches in turn.
        assertTrue(Host.runUntil(() -> boxGot("city.jpg -> 200 " + city.length() + " bytes"), 8000));
        // The click is repeated on every poll until a rotate line appears, and then the first turn
        // is checked to be 90 degrees.
        assertTrue(Host.runUntil(() -> {
            pager.findViewById(R.id.rotate_right).performClick();
            return boxGot("0xCF rotate photo to ");
        }, 5000));
        assertTrue(boxGot("0xCF rotate photo to 90 degrees"));
        // Back to the first photo: its first turn starts again from 0, not from the other photo's angle.
        Host.run(300);
        // Counts the rotate lines before going back, so the index below picks the first turn made
        // on the first photo.
        int turns = rotations().size();
        ((ViewPager) pager.findViewById(R.id.pager)).setCurrentItem(0, false);
        assertTrue(Host.runUntil(() -> {
            pager.findViewById(R.id.rotate_right).performClick();
            return rotations().size() > turns;
        }, 5000));
        assertTrue(rotations().get(turns).contains("rotate photo to 90 degrees"));

        TouchImageView view = pager.touchImageView;
        assertTrue(Host.runUntil(() -> view.getDrawable() != null && view.getWidth() > 0, 5000));
        // Zooms to 2x about the centre so that the 60 px drag below has room to pan and changes
        // the transform sent to the box.
        view.setTransform(2f, 0.5f, 0.5f);
        long t = SystemClock.uptimeMillis();
        view.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
        view.onTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 160, 100, 0));
        view.onTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 160, 100, 0));
        assertTrue(Host.runUntil(() -> boxGot("scale=2.0"), 3000));

        // Back from the pager stops the cast: the box must answer media stopped and the activity
        // must be finishing.
        pager.onBackPressed();
        assertTrue(Host.runUntil(() -> boxGot("-> 0xC4 media stopped"), 5000));
        assertTrue(pager.isFinishing());
    }

    @Test
    public void boxTransformZoomsThePictureAndAPageStepMovesThePager() throws Exception {
        tapFirstPhoto();
        assertTrue(Host.runUntil(() -> boxGot("-> 0xC2 play answer"), 8000));
        Host.run(300);
        PagerActivity pager = opened(PagerActivity.class);
        assertTrue(Host.runUntil(() -> pager.touchImageView != null && pager.touchImageView.getDrawable() != null, 5000));
        // A three-value array from the box ends with the picture at zoom 2.5, its last value.
        HandlerManager.getInstance().sendMessage(4108, new float[]{0.5f, 0.5f, 2.5f});
        Host.run(200);
        assertEquals(2.5f, pager.touchImageView.getCurrentZoom(), 0.01f);
        // A four-value array, here ending in 1, moves the pager to index 1 instead of zooming.
        HandlerManager.getInstance().sendMessage(4108, new float[]{0.5f, 0.5f, 1f, 1f});
        Host.run(200);
        assertEquals(1, ((ViewPager) pager.findViewById(R.id.pager)).getCurrentItem());
    }

    @Test
    public void albumsScannedWhileTheScreenWasLeftShowAndOpenOnReturn() throws Exception {
        String[] storage = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        // Storage is denied at first, so the list screen starts without storage access.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(storage);
        ActivityController<PhotosListActivity> screen = Robolectric.buildActivity(PhotosListActivity.class).setup();
        // The screen is paused and stopped before the grant, so the scan started below finishes
        // while it is in the background.
        screen.pause().stop();
        // The scan that the retry link starts ends while the screen is away.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(storage);
        screen.get().requestStoragePermission();
        Host.run(1000);
        // Restarting and resuming must show both pictures without another request from the test.
        PhotosListActivity list = screen.restart().resume().get();
        GridView grid = list.findViewById(R.id.photo_chart_gridView);
        assertTrue(Host.runUntil(() -> grid.getChildCount() == 2, 3000));
        // Tapping the title after the return must not throw; the test has no further assertion.
        list.findViewById(R.id.photo_title_textView).performClick();
    }

    @Test
    public void timeoutStopsTheFileServerAndSaysSo() throws Exception {
        // With these box arguments, the play request gets no answer in time: the file server comes
        // up, then the timeout toast appears and the server closes.
        PhotosListActivity list = tapFirstPhoto("--refuse", "silence");
        // The test waits first for the play request and a live server, so the final check shows
        // the server was closed and not that it never opened.
        assertTrue(Host.runUntil(() -> boxGot("0xC1") && fileServerUp(), 3000));
        assertTrue(Host.runUntil(() -> list.getString(R.string.request_timeout).equals(ShadowToast.getTextOfLatestToast()), 8000));
        assertTrue(!fileServerUp());
    }

    @Test
    public void wrongPinStopsTheFileServerAndSaysSo() throws Exception {
        // The box requires PIN 1234, so the first cast works; the phone's PIN is changed
        // afterwards to make the next request fail.
        PhotosListActivity list = tapFirstPhoto("--pin", "1234");
        Host.run(300);
        assertTrue(fileServerUp());
        DeviceManager.pinCode = 4321;
        // Sends message 4210 to the handler registered under the list screen's class hash; the box
        // must then log a PIN refusal for the new PIN.
        HandlerManager.getInstance().sendEmptyMessage(PhotosListActivity.class.hashCode(), 4210);
        assertTrue(Host.runUntil(() -> boxGot("REFUSED: pin"), 5000));
        assertTrue(Host.runUntil(() -> list.getString(R.string.pincode_input_error).equals(ShadowToast.getTextOfLatestToast()), 3000));
        // A refused PIN must also close the file server.
        assertTrue(!fileServerUp());
    }
}
