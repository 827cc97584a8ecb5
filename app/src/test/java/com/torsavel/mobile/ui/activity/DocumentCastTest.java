/*
 * Covers casting a document from the document tile. The media test's setup and teardown are
 * reused, and a 15-byte PDF is added to the media store. castReport goes from the main screen
 * through the permission step to the list, taps the file and confirms the warning. It returns once
 * the box has sent its answer. The tests check the box's play log and byte-range fetch, the
 * message shown for each answer, and the retry link that reloads the list after storage is
 * granted.
 */
package com.torsavel.mobile.ui.activity;

import static com.torsavel.mobile.ui.activity.MediaCastTest.shown;
import static com.torsavel.mobile.Host.boxGot;
import static com.torsavel.mobile.Host.opened;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.provider.MediaStore;

import com.torsavel.mobile.Host;
import com.torsavel.mobile.MediaStoreStandIn;
import com.torsavel.mobile.R;
import com.torsavel.mobile.bean.NamedValue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Issue 10: cast a document from the document tile; the box's answers show their messages. */
@RunWith(RobolectricTestRunner.class)
public class DocumentCastTest {
    @Before
    public void setUp() throws Exception {
        // The media cast test's setup is reused, then the document is added to the external files
        // collection.
        new MediaCastTest().setUp();
        // The content "%PDF-1.4\n%%EOF\n" is 8 + 1 + 5 + 1 = 15 bytes, which is the size=15 and
        // the 0-14/15 range the box logs.
        MediaStoreStandIn.add(MediaStore.Files.getContentUri("external"), "report.pdf", "application/pdf",
                "%PDF-1.4\n%%EOF\n".getBytes("US-ASCII"), 0);
    }

    @After
    public void tearDown() {
        // The matching MediaCastTest teardown undoes what setUp prepared.
        new MediaCastTest().tearDown();
    }

    /** From the main screen with the box: document tile, permission step, list, tap, warning OK. */
    static DocumentsListActivity castReport(String... boxArgs) throws Exception {
        MainActivity main = MediaCastTest.mainWithBox(boxArgs);
        main.onFunctionClick(new NamedValue(main.getString(R.string.function_document), 0));
        // The permission trampoline has to open before the document list does.
        opened(UserPermissionActivity.class);
        DocumentsListActivity docs = opened(DocumentsListActivity.class);
        assertTrue(Host.runUntil(() -> shown(docs.getWindow().getDecorView(),
                R.id.item_video_screen_projection_textView) != null, 5000));
        shown(docs.getWindow().getDecorView(), R.id.item_video_screen_projection_textView).performClick();
        // The OK button here belongs to the warning dialog that appears after the file is tapped.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_ok).performClick();
        // The wait ends once the box has sent its 0xD4 answer. Another 300 ms then lets the phone
        // show the answer's message.
        assertTrue(Host.runUntil(() -> boxGot("-> 0xD4 document answer"), 8000));
        Host.run(300);
        return docs;
    }

    @Test
    public void tapDocumentCastsItToTheSelectedBox() throws Exception {
        DocumentsListActivity docs = castReport();
        assertTrue(boxGot("<- 0xD3 play document \"report.pdf\" size=15"));
        // The box fetched all 15 bytes as a partial-content response, covering bytes 0 to 14.
        assertTrue(boxGot("report.pdf -> 206 15 bytes bytes 0-14/15"));
        assertEquals(docs.getString(R.string.document_play_success), ShadowToast.getTextOfLatestToast());
        // A successful cast opens the remote control screen.
        opened(RemoteControlActivity.class);
    }

    @Test
    public void boxWithoutViewerShowsItsMessage() throws Exception {
        // If the box refuses because it has no viewer, the document_play_no_wps message appears
        // and the list screen closes.
        DocumentsListActivity docs = castReport("--refuse", "wps");
        assertEquals(docs.getString(R.string.document_play_no_wps), ShadowToast.getTextOfLatestToast());
        assertTrue(docs.isFinishing());
    }

    @Test
    public void documentsShowWhenStorageIsGrantedThroughTheRetryLink() throws Exception {
        String[] storage = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(storage);
        DocumentsListActivity docs = Robolectric.buildActivity(DocumentsListActivity.class).setup().get();
        // A denial of both storage permissions is delivered to the list, with request code 1.
        docs.onRequestPermissionsResult(1, storage, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        Host.run(100);
        // Storage is granted only after the denial, so the documents can only appear through the
        // retry link.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(storage);
        docs.findViewById(R.id.list_retry).performClick();
        assertTrue(Host.runUntil(() -> shown(docs.getWindow().getDecorView(),
                R.id.item_video_screen_projection_textView) != null, 5000));
    }
}
