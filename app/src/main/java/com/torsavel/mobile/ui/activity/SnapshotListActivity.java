package com.torsavel.mobile.ui.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.torsavel.mobile.R;
import com.torsavel.mobile.util.DebugLog;
import com.torsavel.mobile.util.MediaScanner;
import com.torsavel.mobile.util.StoragePaths;
import com.torsavel.mobile.base.BaseActivity;
import com.torsavel.mobile.base.HandlerManager;
import com.torsavel.mobile.bean.MediaCatalog;
import com.torsavel.mobile.bean.SelectionState;
import com.torsavel.mobile.common.StopLockObject;
import com.torsavel.mobile.common.TimeoutLockObject;
import com.torsavel.mobile.common.DeviceManager;
import com.torsavel.mobile.common.What;
import com.torsavel.mobile.component.photo.PagerActivity;
import com.torsavel.mobile.component.view.sticky.StickyListView;
import com.torsavel.mobile.ui.adapter.PhotoDirAdapter;
import com.torsavel.mobile.ui.adapter.PhotoAdapter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.TimeZone;

/**
 * SnapshotListActivity: Display the resources in a scrolling list.
 */
public class SnapshotListActivity extends BaseActivity implements OnClickListener, PhotoDirAdapter.PhotoDirSelectListener,
        PhotoAdapter.ItemClickListener {
    // Storage Permissions
    private static String[] PERMISSIONS_STORAGE = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };
    private ImageView backImageView, patternImageView;
    private TextView titleTextView, emptyFileHintView, listRetryView;

    private PhotoDirAdapter albumPopup;
    private LinearLayout listEmptyView, chartContainer, documentEmptyView;
    private GridView chartGridView;
    /**
     * The grid and the list each have their own adapter and row list. A row list is cleared and
     * refilled in place, so the same list object stays with its adapter.
     */
    private PhotoAdapter chartAdapter; // Image list data adapter showed in grid view.
    private PhotoAdapter listAdapter; // Image list data adapter showed in list view.
    private List<SelectionState> chartItems = new ArrayList<SelectionState>(); // List of SelectionState objects to show in grid view
    private List<SelectionState> listItems = new ArrayList<SelectionState>(); // List of SelectionState objects to show in list view
    private StickyListView photoListView; // Sticky list view showing the photos grouped by date
    /**
     * viewMode is a drawable resource id, used both as the button icon and as the record of the
     * current mode.
     */
    private int viewMode,selectedIndex;//icon resource of the view mode button, index of the selected photo
    private String currentAlbum, previousAlbum; // Keys of the current and the previous album

    private boolean hasStoragePermission; // Define the value of Storage permission flag
    private SimpleDateFormat dateFormat;
    LinkedHashMap<String, MediaCatalog> albums = new LinkedHashMap<String, MediaCatalog>();
    /**
     * This map is used only as an ordered set of section titles already added to listItems.
     */
    LinkedHashMap<String, String> listSections = new LinkedHashMap<String, String>();//store the distinct section list by snapshot date
    int permissionState = 0;
    private Handler handler = null;
    private long lastClickTime = 0;
    private long clickTime = 0;

    /**
     * method: keep the activity's Handler instance for delayed tasks.
     */
    @Override
    public void initHandler() {
        handler = getHandler();
    }

    /**
     * method: handle the messages event.
     */
    @Override
    public void handleMessages(Message msg, int msgWhat) {
        super.handleMessages(msg, msgWhat);
        // Messages that arrive after the activity has stopped are ignored, so no view is touched
        // once it is gone.
        if (isStoped)
            return;
        switch (msgWhat) {
            case What.SCANALBUMS_END:
                cancelProgressDialog();
                // The album map is expected to have been filled for currentAlbum by the time this
                // message arrives, because the title reads its path and count.
                titleTextView.setText(albums.get(currentAlbum).name + "(" + albums.get(currentAlbum).count + ")");
                // After loading finishes the list view is shown, even though onCreate starts with
                // the grid container visible and the mode button shows the chart icon.
                switchView(1); // 0 chart view; 1 list view.
                break;
            case What.HAVENO_PERMISSION:
                showToast(R.string.haveno_permission);
                cancelProgressDialog();
                updateEmptyState();
                break;
            case What.PIN_CODE_INPUT_ERROR:
                showToast(R.string.pincode_input_error);
                break;
            case What.PIN_CODE_INPUT_OK:
                showProgressDialog();
                DeviceManager.photoPaths.get(selectedIndex).substring(7);
                break;
            case What.STOP_MOVIE:
                cancelProgressDialog();//cancel the progress dialog
                // The flag is set and notify is called while holding the lock object's monitor, as
                // Object.notify requires. The flag lets a waiting thread tell a real wake-up from
                // a spurious one.
                synchronized (StopLockObject.getInstance()) {
                    StopLockObject.getInstance().setLockFlag(1);
                    StopLockObject.getInstance().notify();//set the value of stoplock object flag
                }
                break;
            case What.REQUEST_TIMEOUT:
                cancelProgressDialog();//cancel progress dialog
                // Same handshake as above, on the timeout lock object.
                synchronized (TimeoutLockObject.getInstance()) {
                    TimeoutLockObject.getInstance().setLockFlag(1);
                    TimeoutLockObject.getInstance().notify();//set the value of timeout lock object flag
                }
                break;
            case What.SCANALBUMS_BEGIN:
                showProgressDialog(R.string.ablums_scanning);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_snapshot_list);
        dateFormat = new SimpleDateFormat(getText(R.string.data_format_ymd).toString());
        // Dates are formatted in the device time zone, so section titles and the today/yesterday
        // checks follow the local day.
        dateFormat.setTimeZone(TimeZone.getDefault());
        // Initialize top group value.
        backImageView = (ImageView) findViewById(R.id.photo_back_imageView);
        titleTextView = (TextView) findViewById(R.id.photo_title_textView);
        patternImageView = (ImageView) findViewById(R.id.photo_pattern_ImageView);
        // 初始化下面那行
        documentEmptyView = (LinearLayout) findViewById(R.id.document_list_empty_view);
        listEmptyView = (LinearLayout) findViewById(R.id.list_empty_view);
        listRetryView = (TextView) findViewById(R.id.list_retry);
        emptyFileHintView = (TextView) findViewById(R.id.empty_file_hint_view);
        // Set click event of retry button.
        listRetryView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                loadAlbums();
            }
        });
        // 初始化下面那行结束

        chartContainer = (LinearLayout) findViewById(R.id.ll_photo_chart);
        // Initialize grid view.
        chartGridView = (GridView) findViewById(R.id.photo_chart_gridView);
        // Initialize list view.
        photoListView = (StickyListView) findViewById(R.id.sticky_listview_photo_list);
        photoListView.setShadowVisible(false);
        photoListView.setFastScrollAlwaysVisible(false);
        // Set onClick event
        backImageView.setOnClickListener(this);
        patternImageView.setOnClickListener(this);
        titleTextView.setOnClickListener(this);
        titleTextView.setCompoundDrawables(null, null, null, null);
        currentAlbum = getText(R.string.snapshot_all).toString();
        // Initialize top group value
        viewMode = R.drawable.bg_video_chart;
        patternImageView.setImageResource(viewMode);
        titleTextView.setText(currentAlbum + "(0)");
        // Initialize store datas and display values
        chartContainer.setVisibility(View.VISIBLE);
        photoListView.setVisibility(View.GONE);
        // Load albums from native storage device.
        loadAlbums();
    }

    /**
     * method: load albums and stores them in Hashmap object
     */
    public final void loadAlbums() {
        // Only the write permission is checked, but both storage permissions are requested.
        // Request code 1 must match the case handled in onRequestPermissionsResult.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // We don't have permission so prompt the user.
            DebugLog.logVerbose("We don't have permission so prompt the user");
            hasStoragePermission = false;
            ActivityCompat.requestPermissions(
                    this,
                    PERMISSIONS_STORAGE,
                    1
            );
        } else {
            // We have permission so try again.
            DebugLog.logVerbose("We have permission so try again");
            hasStoragePermission = true;
            // The albums map is passed in and filled by the scanner. When loading completes, the
            // result is reported back through handler messages rather than a return value.
            MediaScanner.loadImagesInDir(SnapshotListActivity.this, StoragePaths.getStoragePath() + "snapshot", albums);
        }
    }

    /**
     * method: Check the value of the storage permission and displays the relative view.
     */
    private boolean updateEmptyState() {
        // Check the value of the storage permission
        if (!hasStoragePermission) {
            photoListView.setVisibility(View.GONE);
            chartContainer.setVisibility(View.GONE);
            documentEmptyView.setVisibility(View.VISIBLE);
            listRetryView.setVisibility(View.VISIBLE);
            listEmptyView.setVisibility(View.GONE);
            return false;
        } else if (albums.get(currentAlbum).count == 0) {
            photoListView.setVisibility(View.GONE);
            chartContainer.setVisibility(View.GONE);
            documentEmptyView.setVisibility(View.VISIBLE);
            listRetryView.setVisibility(View.GONE);
            listEmptyView.setVisibility(View.VISIBLE);
            emptyFileHintView.setText(R.string.image_nophoto);//Set no photo in the specified dir text hint
            return false;
        } else {
            documentEmptyView.setVisibility(View.GONE);
            return true;
        }
    }

    /**
     * method: switch the view layout to display current photo list.
     */
    private void switchView(int index) {
        // With no permission or an empty album the empty-state views stay in place and neither
        // view is switched in.
        if (!updateEmptyState())
            return;
        if (index == 0) {
            chartContainer.setVisibility(View.VISIBLE);
            photoListView.setVisibility(View.GONE);
            // Rows are rebuilt only when there is no adapter yet or the album changed since the
            // last selection. Switching back and forth between views on the same album reuses the
            // earlier rows.
            if (chartAdapter == null || !currentAlbum.equals(previousAlbum)) {
                chartItems.clear();
                // The loop bound is the album's count, not tracks.size(). Count must never exceed
                // the number of tracks or get() will throw.
                for (int j = 0, total = albums.get(currentAlbum).count; j < total; j++) {
                  MediaCatalog.TrackInfo file = albums.get(currentAlbum).tracks.get(j);
                    SelectionState state = new SelectionState(0, null);
                    state.setTrack(file, file.size, 0);
                    chartItems.add(state);
                }

                if (chartAdapter == null) {
                    chartAdapter = new PhotoAdapter(this, chartItems, R.layout.item_photo_chart);
                    chartAdapter.setViewType(0);
                    chartAdapter.setItemClickListener(this);
                    chartGridView.setAdapter(chartAdapter);
                    //deliver the snapshot full path to the next pager activity after tapping on list adapter
                    List<MediaCatalog.TrackInfo> photoList = albums.get(currentAlbum).tracks;
                    DeviceManager.photoPaths.clear();
                    for (int i = 0; i < photoList.size(); i++) {
                      DeviceManager.photoPaths.add("file://" + photoList.get(i).path);
                    }
                } else {
                    chartAdapter.setItems(chartItems);
                }
            }
        } else if (index == 1) {
            chartContainer.setVisibility(View.GONE);
            photoListView.setVisibility(View.VISIBLE);
            if (listAdapter == null || !currentAlbum.equals(previousAlbum)) {
                listSections.clear();
                listItems.clear();
                //format the list data with the snapshot sections title
                for (int j = 0, rowIndex=0, total = albums.get(currentAlbum).count; j < total; j++) {
                  MediaCatalog.TrackInfo track = albums.get(currentAlbum).tracks.get(j);
                  String time = dateFormat.format(track.dateTaken);
                  // "Today" and "yesterday" are recomputed for every photo, so a list built across
                  // midnight can label photos on either side of the change differently.
                  String nowStr = dateFormat.format(System.currentTimeMillis());
                  // 24 * 3600 * 1000 = 86,400,000 ms, one day. It fits in an int, and the
                  // subtraction is then done in long with currentTimeMillis.
                  String yesterdayStr = dateFormat.format(System.currentTimeMillis() - 24 * 3600 * 1000);
                  String section = time;
                  if (time.equals(nowStr)) {
                    section = getText(R.string.data_format_today).toString();
                  } else if (time.equals(yesterdayStr)) {
                    section = getText(R.string.data_format_yestoday).toString();
                  }
                  //keep each section list by snapshot date
                  if (!listSections.containsKey(section)) {//first item of a new date section
                    listSections.put(section, section);
                    SelectionState header = new SelectionState(1, section);
                    listItems.add(header);
                  }
                  SelectionState state = null;
                  // The last argument of setTrack marks whether a photo closes its date group: 1
                  // for the last photo overall or when the next photo falls on a different date, 0
                  // when the next photo shares the date. This only groups correctly if the album's
                  // tracks are already ordered by date.
                  if(j == total - 1) {//the last one
                    state = new SelectionState(0, null);
                    state.setTrack(track, track.size, 1);
                    state.photoIndex = rowIndex++;
                    listItems.add(state);
                  } else {//group with the next item if it was taken on the same date
                    MediaCatalog.TrackInfo nextTrack = albums.get(currentAlbum).tracks.get(j + 1);
                    if (time.equals(dateFormat.format(nextTrack.dateTaken))) {
                      state = new SelectionState(0, null);
                      state.setTrack(track, track.size, 0);
                      state.photoIndex = rowIndex++;
                      listItems.add(state);
                    } else {
                      state = new SelectionState(0, null);
                      state.setTrack(track, track.size, 1);
                      state.photoIndex = rowIndex++;
                      listItems.add(state);
                    }
                  }
                }
                if (listAdapter == null) {
                    listAdapter = new PhotoAdapter(this, listItems, R.layout.item_snapshot_list);
                    listAdapter.setViewType(1);
                    listAdapter.setItemClickListener(this);
                    photoListView.setAdapter(listAdapter);
                    // Set the click event of photo list.
                    photoListView.setOnItemClickListener(new OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            DebugLog.logVerbose("sticky_listview_photo_list "+"  onItemClick");
                            // The row position counts the date headers; step is the photo index.
                            if (listItems.get(position).viewType == 0) {
                                onPhotoClick(listItems.get(position).photoIndex);
                            }
                        }
                    });
                } else {
                    listAdapter.setItems(listItems);
                }
            }
        }
    }

    /**
     * method: handle event of activity result.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        DebugLog.logInfo("mRequestCode=" + requestCode + ", resultCode=" + resultCode + ", data=" + data);
        switch (requestCode) {
            case 1001:
                // Re-check the overlay permission after returning from the settings screen.
                permissionState = DeviceManager.checkFloatPermission();
                DebugLog.logVerbose("before f_permission=" + permissionState);
                // If the overlay permission is already granted, the pager opens at once. Otherwise
                // the check is repeated after 500 ms, since the settings change may not be visible
                // immediately on return.
                if (handler != null) handler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        permissionState = DeviceManager.checkFloatPermission();
                        DebugLog.logVerbose("after f_permission=" + permissionState);
                        if (permissionState == 0) {
                            //If it allowed to display on top launch pager activity.
                            openPhotoPager(selectedIndex);
                        } else {
                            HandlerManager.getInstance().sendEmptyMessage(What.DIALOG_HAVENO_FLOAT_PERMISSION);
                        }
                    }
                }, permissionState == 0 ? 0 : 500);
                break;
            default:
                break;
        }
    }

    /**
     * method: Open and play the image in the photo ViewPager activity.
     */
    private void openPhotoPager(int index) {
        clickTime = System.currentTimeMillis();
        // Clicks within one second of lastClickTime are dropped, so the pager is not started twice
        // from a quick double tap.
        if (clickTime - lastClickTime < 1000L)//one second
            return;
        lastClickTime = clickTime;
        selectedIndex = index;
        Intent intent = new Intent(SnapshotListActivity.this, PagerActivity.class);
        // The index sent to the pager is looked up against the photoPaths list built when the grid
        // adapter was created.
        intent.putExtra("photo_index", selectedIndex);
        intent.putExtra("play_type", 1);
        startActivity(intent);
    }

    /**
     * method: show albums and update views.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.photo_back_imageView:
                //close this screen.
                finish();
                break;
            case R.id.photo_pattern_ImageView:
                // viewMode holds the icon currently on the button. The list icon means the grid is
                // showing, so a tap switches to the list and flips the icon to the chart.
                if (viewMode == R.drawable.bg_video_list) {
                    switchView(1);
                    viewMode = R.drawable.bg_video_chart;
                    patternImageView.setImageResource(viewMode);
                } else {
                    switchView(0);
                    viewMode = R.drawable.bg_video_list;
                    patternImageView.setImageResource(viewMode);
                }
                break;
            case R.id.photo_title_textView:
                // The album drop-down opens only when albums have been loaded and a popup exists.
                if (albums.size() > 0 && albumPopup != null) {
                    albumPopup.showAsDropDown(titleTextView, 0, 0);
                }
                break;
        }
    }

    /**
     * method: response to one of the activity runtime permissions.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        DebugLog.logInfo("mRequestCode=" + requestCode + ", permissions=" + permissions + ", grantResults=" + grantResults);
        switch (requestCode) {
            case 1: {
                // Request for storage permission.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission granted.
                    DebugLog.logVerbose("获得权限，继续对应的操作");
                    hasStoragePermission = true;
                    MediaScanner.loadImagesInDir(SnapshotListActivity.this, StoragePaths.getStoragePath() + "snapshot", albums);
                } else {
                    // Permission denied.
                    DebugLog.logVerbose("未能获得权限，取消该操作但不要让应用退出");
                    hasStoragePermission = false;
                    // On denial the retry hint is shown through the handler instead of closing the
                    // screen, and the retry button can request the permission again.
                    sendHandlerEmptyMessage(What.HAVENO_PERMISSION);
                }
            }
            break;
        }
    }

    /**
     * method: open and play the selected image.
     */
    @Override
    public final void onPhotoClick(int position) {
        // A result of 0 means the app may draw over other apps. Any other value sends the user to
        // the overlay settings screen first.
        permissionState = DeviceManager.checkFloatPermission();
        if (permissionState == 0) {
            openPhotoPager(position);
        } else {
            selectedIndex = position;
            Intent intent = new Intent("android.settings.action.MANAGE_OVERLAY_PERMISSION");
            intent.setData(Uri.parse("package:" + getPackageName()));
            // Request code 1001 is matched in onActivityResult to re-check the permission and then
            // open the pager at the tapped photo.
            startActivityForResult(intent, 1001);
            Toast.makeText(SnapshotListActivity.this, R.string.haveno_float_permission, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * method: listen to the selected event and to show in relative view.
     */
    @Override
    public final void onDirSelected(MediaCatalog selectedPhotoDir) {
        // The old album is remembered so switchView can tell that the rows must be rebuilt. This
        // method only updates the title and does not redraw the views.
        previousAlbum = currentAlbum;
        currentAlbum = selectedPhotoDir.key;
        titleTextView.setText(selectedPhotoDir.name + "(" + selectedPhotoDir.count + ")");
        albumPopup.dismiss();
    }
}
