/*
 * Exercises the snapshot feature: tapping the tile makes the box post a picture over HTTP, and the
 * phone saves it to the snapshot folder and registers it in MediaStore. The pager shows it, takes
 * more with refresh and removes one with delete. The list screen counts the files, and leaving the
 * pager shuts the phone's snapshot server. setUp grants storage permissions and installs
 * ScannedMediaStore before any test. The helpers saved and registered count the files on disk and
 * the MediaStore rows separately, so each step can check that both agree. Other tests cover a null
 * MediaStore cursor, which row maps to which index, and a box that refuses.
 */
package com.torsavel.mobile.ui.activity;

import com.torsavel.mobile.component.photo.PagerActivity;
import com.torsavel.mobile.component.photo.PhotoCastTest;

import static com.torsavel.mobile.component.photo.PhotoCastTest.tapTile;
import static com.torsavel.mobile.Host.boxGot;
import static com.torsavel.mobile.Host.opened;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.ListView;
import android.widget.TextView;

import com.torsavel.box.ReceiverBox;
import com.torsavel.mobile.Host;
import com.torsavel.mobile.R;
import com.torsavel.mobile.ScannedMediaStore;
import com.torsavel.mobile.common.DeviceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.net.Socket;

/** Issue 18: snapshots of the TV screen: take, show, refresh, delete, list. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SnapshotTest {
    /**
     * The snapshot folder under external storage, which all counts and paths in this class use.
     */
    File dir;

    @Before
    public void setUp() {
        // Grants both storage permissions up front, so no permission prompt stops the saving.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowSettings.setCanDrawOverlays(true);
        ScannedMediaStore.install();
        dir = new File(Environment.getExternalStorageDirectory(), "snapshot");
        // The box log is cleared so that boxGot only sees lines from the current test.
        ReceiverBox.LOG.clear();
    }

    @After
    public void tearDown() {
        Host.stop();
    }

    int saved() {
        String[] files = dir.list();
        // dir.list() returns null when the folder does not exist yet, and that counts as 0 saved.
        return files == null ? 0 : files.length;
    }

    int registered() {
        // The LIKE pattern dir + "/%" matches only rows whose _data path lies inside the snapshot
        // folder.
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, "_data like ?", new String[]{dir + "/%"}, null)) {
            return c.getCount();
        }
    }

    @Test
    public void snapshotTileSavesAndShowsTheBoxPictureThenRefreshDeleteAndList() throws Exception {
        // Taps the tile by its label; UserPermissionActivity opens first, then the pager.
        tapTile(RuntimeEnvironment.getApplication().getString(R.string.function_server_snapshoot));
        opened(UserPermissionActivity.class);
        SnapshotPagerActivity pager = opened(SnapshotPagerActivity.class);
        // The first snapshot counts as done only when all four agree: one file, one MediaStore
        // row, one entry in photoPaths, and a drawable in the pager.
        assertTrue(Host.runUntil(() -> saved() == 1 && registered() == 1 && DeviceManager.photoPaths.size() == 1
                && pager.currentImageView != null && pager.currentImageView.getDrawable() != null, 10000));
        // Snapshot ids count up from 0: the first post is id=0 and the refresh that follows is
        // id=1.
        assertTrue(boxGot("-> HTTP POST snapshot id=0"));
        assertTrue(DeviceManager.photoPaths.get(0).startsWith("file://" + dir));

        Host.run(1100);
        pager.findViewById(R.id.btn_refresh).performClick();
        // Refresh takes a second snapshot, so the counts go from 1 to 2.
        assertTrue(Host.runUntil(() -> saved() == 2 && DeviceManager.photoPaths.size() == 2, 10000));
        assertTrue(boxGot("-> HTTP POST snapshot id=1"));

        Host.run(900);
        pager.findViewById(R.id.btn_delete).performClick();
        // Delete acts at once and removes both the file and its MediaStore row, taking each count
        // from 2 to 1.
        assertEquals(1, saved());
        assertEquals(1, registered());

        // A GIF kept in the snapshot folder is listed too.
        File gif = new File(dir, "kept.gif");
        // The file holds PNG bytes; only its name and the mime_type row say GIF.
        Bitmap picture = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(gif)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ContentValues row = new ContentValues();
        row.put("_data", gif.getAbsolutePath());
        row.put("_display_name", gif.getName());
        row.put("mime_type", "image/gif");
        row.put("_size", gif.length());
        // The row is written straight into MediaStore, and the list must pick it up from there.
        row.put("datetaken", 0);
        RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);

        Host.run(900);
        pager.findViewById(R.id.btn_check).performClick();
        SnapshotListActivity list = opened(SnapshotListActivity.class);
        // The title ends in "(2)": the one snapshot left after the delete plus kept.gif.
        assertTrue(Host.runUntil(() -> ((TextView) list.findViewById(R.id.photo_title_textView)).getText()
                .toString().endsWith("(2)"), 5000));
        // Opening a list item starts the local PagerActivity with play_type 1.
        list.onPhotoClick(0);
        PagerActivity local = opened(PagerActivity.class);
        assertTrue(local.getIntent().getIntExtra("play_type", 0) == 1);
        local.findViewById(R.id.back_imageView).performClick();
        assertTrue(local.isFinishing());
        Host.run(300);
        // Viewing and closing a local snapshot must send no 0xC3 to the box.
        assertFalse(boxGot("0xC3"));

        pager.finish();
        // Any successful connection to port 6896 means a listener is still there; the
        // AssertionError is not an IOException, so the catch does not swallow it.
        try (Socket s = new Socket("127.0.0.1", 6896)) {
            throw new AssertionError("snapshot server still up");
        } catch (java.io.IOException stopped) {
            // leaving the screen stops the snapshot server
        }
    }

    @Test
    public void listEndsEmptyWhenTheMediaStoreGivesNoCursor() throws Exception {
        // Registers a null provider for the MediaStore authority, so the list's query gets no
        // cursor and the list must fall back to the image_nophoto hint.
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, null);
        ActivityController<SnapshotListActivity> screen = Robolectric.buildActivity(SnapshotListActivity.class).setup();
        TextView hint = screen.get().findViewById(R.id.empty_file_hint_view);
        assertTrue(Host.runUntil(() -> screen.get().getString(R.string.image_nophoto).equals(hint.getText().toString()), 5000));
        screen.destroy();
    }

    @Test
    public void aTappedListRowOpensItsOwnSnapshotAlsoAfterTheOverlaySettings() throws Exception {
        // Two JPEGs are written straight into the folder and registered, so this test needs no
        // box.
        dir.mkdirs();
        for (String name : new String[]{"a.jpg", "b.jpg"}) {
            File file = new File(dir, name);
            try (FileOutputStream out = new FileOutputStream(file)) {
                Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
            ScannedMediaStore.register(file);
        }
        SnapshotListActivity list = Robolectric.buildActivity(SnapshotListActivity.class).setup().get();
        ListView rows = list.findViewById(R.id.sticky_listview_photo_list);
        // One date header, then the two snapshots.
        assertTrue(Host.runUntil(() -> rows.getAdapter() != null && rows.getAdapter().getCount() == 3, 5000));
        // Position 2 is the second snapshot because position 0 is the date header; photo_index is
        // the position minus one header, so 2 - 1 = 1.
        rows.performItemClick(null, 2, 2);
        assertEquals(1, shadowOf(list).getNextStartedActivity().getIntExtra("photo_index", -1));

        Host.run(1100);
        // With overlays denied, the tap first starts the overlay settings for a result; the pager
        // only follows once a result comes back and overlays are allowed again.
        ShadowSettings.setCanDrawOverlays(false);
        rows.performItemClick(null, 1, 1);
        Intent settings = shadowOf(list).getNextStartedActivityForResult().intent;
        ShadowSettings.setCanDrawOverlays(true);
        // A cancelled result is enough, because the overlay check is read again after the result
        // arrives.
        shadowOf(list).receiveResult(settings, Activity.RESULT_CANCELED, null);
        Host.run(100);
        Intent pager;
        // The settings intent has no component, so intents are skipped until one names an
        // activity; position 1 must give photo_index 0.
        do {
            pager = shadowOf(list).getNextStartedActivity(); // the settings screen's intent comes first
        } while (pager.getComponent() == null);
        assertEquals(0, pager.getIntExtra("photo_index", -1));
    }

    @Test
    public void refusingBoxShowsItsMessageAndPostsNothing() throws Exception {
        // The "--refuse", "snapshot" arguments make the box refuse the snapshot.
        tapTile(RuntimeEnvironment.getApplication().getString(R.string.function_server_snapshoot), "--refuse", "snapshot");
        opened(UserPermissionActivity.class);
        SnapshotPagerActivity pager = opened(SnapshotPagerActivity.class);
        // The refusal must show snapshoot_not_allow, post nothing over HTTP and save no file.
        assertTrue(Host.runUntil(() -> pager.getString(R.string.snapshoot_not_allow)
                .equals(ShadowToast.getTextOfLatestToast()), 8000));
        assertFalse(boxGot("HTTP POST"));
        assertEquals(0, saved());
        pager.finish();
    }
}
