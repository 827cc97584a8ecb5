/*
 * Shows the device's images grouped into albums, as a grid or as a list split into date sections,
 * and sends a tapped photo to the selected receiver device. onCreate binds the views and asks for
 * storage permission; once it is granted, the albums map goes to MediaScanner.loadImages, and the
 * scan begin and end messages reach handleMessages, where scan end builds the album popup and the
 * grid. A tap passes the overlay permission check in onPhotoClick. readyToPlay then starts a local
 * server for the file and sends a play request over udpService, or asks for a PIN first. Timeouts,
 * PIN results and the pager start come back as handler messages. DeviceManager.photoPaths, the
 * album ids and selectedPhotoIndex are the state these steps share.
 */
package com.torsavel.mobile.ui.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.torsavel.mobile.R;
import com.torsavel.mobile.util.CastController;
import com.torsavel.mobile.util.DebugLog;
import com.torsavel.mobile.util.MediaScanner;
import com.torsavel.mobile.base.BaseActivity;
import com.torsavel.mobile.base.HandlerManager;
import com.torsavel.mobile.bean.DeviceInfo;
import com.torsavel.mobile.bean.MediaCatalog;
import com.torsavel.mobile.bean.SelectionState;
import com.torsavel.mobile.common.AppStatusManager;
import com.torsavel.mobile.common.DeviceManager;
import com.torsavel.mobile.common.StopLockObject;
import com.torsavel.mobile.common.TimeoutLockObject;
import com.torsavel.mobile.common.What;
import com.torsavel.mobile.component.net.ServerController;
import com.torsavel.mobile.component.photo.PagerActivity;
import com.torsavel.mobile.component.view.sticky.StickyListView;
import com.torsavel.mobile.ui.ClientApplication;
import com.torsavel.mobile.ui.adapter.PhotoAdapter;
import com.torsavel.mobile.ui.adapter.PhotoDirAdapter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**
 * Serves as its own click listener for the header views, as the popup's album selection listener
 * and as the item listener of both photo adapters.
 */
public class PhotosListActivity extends BaseActivity implements View.OnClickListener, PhotoDirAdapter.PhotoDirSelectListener, PhotoAdapter.ItemClickListener {

    private static final String TAG = PhotosListActivity.class.getSimpleName();

    /**
     * Requested together under request code 1; onRequestPermissionsResult only looks at the first
     * grant result, which belongs to the read permission.
     */
    private static String[] PERMISSIONS = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    /**
     * Grid entries, one per track of the current album, refilled in place and handed back to the
     * same adapter.
     */
    private List<SelectionState> chartItems = new ArrayList<>();
    /**
     * List entries mix section headers, built with 1 and a label, with photo entries, built with 0
     * and null, in display order.
     */
    private List<SelectionState> listItems = new ArrayList<>();
    /**
     * Albums keyed by album id; the LinkedHashMap keeps insertion order, and the popup lists
     * albums in that order.
     */
    LinkedHashMap<String, MediaCatalog> albums = new LinkedHashMap<>();
    /**
     * Used only as a set of the section labels already added during one list build.
     */
    LinkedHashMap<String, String> listSectionKeys = new LinkedHashMap<>();
    private SimpleDateFormat dateFormat;
    private ImageView backImageView;
    private TextView titleTextView;
    private ImageView patternImageView;
    private LinearLayout listEmptyView;
    private LinearLayout documentEmptyView;
    private TextView emptyFileHintView;
    private LinearLayout chartContainer;
    private TextView clickPhotoHintView;
    private GridView chartGridView;
    private StickyListView listView;
    private PhotoAdapter chartAdapter;
    private PhotoAdapter listAdapter;
    private CastController castController;

    private String currentAlbumId;
    /**
     * Stays null until the first album pick. While it is null, switchView sees the album as
     * changed and refills its items on every call.
     */
    private String previousAlbumId;
    /**
     * Holds the drawable the toggle shows: bg_video_list while the grid is visible, bg_video_chart
     * while the list is.
     */
    private int patternMode;
    private TextView listRetryView;
    private boolean hasPermission;

    private String currentPhotoPath;
    /**
     * Position in photoPaths of the last tap that readyToPlay accepted; the PIN resend, the
     * overlay permission retry and the pager extra all read it.
     */
    private int selectedPhotoIndex;

    private PhotoDirAdapter albumPopup;

    /**
     * 0 means DeviceManager.checkFloatPermission reported the overlay permission as granted; any
     * other value sends the user to settings.
     */
    int permissionState = 0;

    /**
     * Keeps the text after the last slash, e.g. "/storage/DCIM/a.jpg" gives "a.jpg"; with no
     * slash, lastIndexOf returns -1 and the whole string is returned.
     */
    private static String getFileName(String curPath) {
        return curPath.substring(curPath.lastIndexOf('/') + 1);
    }

    private void loadAlbumFiles(String albumId) {
        // albumId must be a key in albums, or the tracks access below throws a
        // NullPointerException.
        MediaCatalog albumFileMap = albums.get(albumId);
        List<MediaCatalog.TrackInfo> files = albumFileMap.tracks;
        // photoPaths is shared through DeviceManager and is the list that readyToPlay and message
        // 4210 index by photo position, so it is cleared and rebuilt in the album's track order to
        // keep positions matching the grid.
        DeviceManager.photoPaths.clear();
        for (int i = 0; i < files.size(); i++) {
            DeviceManager.photoPaths.add("file://" + files.get(i).path);
        }
    }

    /**
     * Returns true only when storage permission is held and the current album has at least one
     * photo. In the other two cases it hides both content views and shows either the retry view or
     * the no-photo hint. On true it only hides the empty view, and the caller makes the grid or
     * list visible.
     */
    private boolean updateEmptyView() {
        boolean result = true;

        if (!hasPermission) {
            listView.setVisibility(View.GONE);
            chartContainer.setVisibility(View.GONE);
            documentEmptyView.setVisibility(View.VISIBLE);
            listRetryView.setVisibility(View.VISIBLE);
            listEmptyView.setVisibility(View.GONE);
            result = false;
        } else if (albums.get(currentAlbumId).count == 0) {
            listView.setVisibility(View.GONE);
            chartContainer.setVisibility(View.GONE);
            documentEmptyView.setVisibility(View.VISIBLE);
            listRetryView.setVisibility(View.GONE);
            listEmptyView.setVisibility(View.VISIBLE);
            emptyFileHintView.setText(R.string.image_nophoto);
            result = false;
        } else {
            documentEmptyView.setVisibility(View.GONE);
        }

        return result;
    }

    /**
     * lastReadyTime is when the last tap was accepted; together with currentTime it drives the
     * one-second guard in readyToPlay.
     */
    private long lastReadyTime = 0;
    private long currentTime = 0;

    private void readyToPlay(int position) {
        // 停止最新投放
        if (AppStatusManager.isPlayingMirror() || AppStatusManager.isPlayedMirror()) {
            ClientApplication app = ClientApplication.getInstance();
            app.udpService.stopPlaying();
        }

        // A tap counts only when at least 1000 ms have passed since the last accepted one. With
        // the last accepted at 10000 and a tap at 10600, the 600 ms gap drops it and lastReadyTime
        // stays put, so a tap at 11000 goes through.
        currentTime = System.currentTimeMillis();
        long diffTime = currentTime - lastReadyTime;

        new StringBuilder().append(TAG).append(" readyToPlay() enter. diffTime=").append(diffTime);

        // 防重处理
        if ((currentTime - lastReadyTime) >= 1000) {
            selectedPhotoIndex = position;
            lastReadyTime = currentTime;

            // position must be a valid index into photoPaths, so the list must match the album
            // currently shown.
            currentPhotoPath = DeviceManager.photoPaths.get(position);
            String path = currentPhotoPath.substring(7);
            ServerController controller = ServerController.getInstance();

            // The server is started for the local path before any request goes out. If it fails,
            // only a log line is written and no request is sent.
            boolean serverStarted = controller.startServer(path);

            if (!serverStarted) {
                DebugLog.logVerbose("serverStartedSuccess=" + serverStarted);
            } else {
                DebugLog.logVerbose("serverStartedSuccess=" + serverStarted);

                // Needs at least one discovered device. The target is looked up by selectedIp, and
                // if no DeviceInfo comes back the tap ends silently, with no dialog or toast.
                if (DeviceManager.getDeviceCount() > 0) {
                    DeviceInfo device = DeviceManager.getDeviceInfo(DeviceManager.selectedIp);

                    if (null != device) {
                        // A device that doesn't use a PIN, or whose PIN is 0, gets the request at
                        // once. The last argument is true only when the album holds exactly one
                        // photo.
                        if ((0 == device.isUsePinCode) || (0 == device.PINCODE)) {
                            showProgressDialog();

                            ClientApplication app = ClientApplication.getInstance();
                            app.udpService.sendPhotoPlay(DeviceManager.selectedIp,
                                    getFileName(path),
                                    DeviceManager.photoPaths.size() == 1 ? true : false);
                        } else {
                            // Otherwise a PIN dialog is requested with argument 2. handleMessages
                            // has the PIN success case, which resends, and the error case, which
                            // stops the server.
                            if (1 == device.isUsePinCode)
                                HandlerManager.getInstance().sendMessage(What.DIALOG_INPUT_PINCODE, 2);
                        }
                    }
                } else {
                    showToast(R.string.device_unsearched);
                }
            }
        }
    }

    // mode 0 shows the photo grid, mode 1 the dated list
    private void switchView(int mode) {
        // Does nothing beyond showing the empty state when updateEmptyView returns false.
        // Otherwise it shows the chosen view and refills its items only when its adapter is
        // missing or the album changed since the last pick.
        if (updateEmptyView()) {
            if (mode == 0) {
                chartContainer.setVisibility(View.VISIBLE);
                listView.setVisibility(View.GONE);

                if (null == chartAdapter || !currentAlbumId.equals(previousAlbumId)) {
                    chartItems.clear();

                    // count is the loop bound, so it must not exceed the size of tracks.
                    int length = albums.get(currentAlbumId).count;
                    for (int i = 0; i < length; i++) {
                        MediaCatalog.TrackInfo file = albums.get(currentAlbumId).tracks.get(i);
                        SelectionState holder = new SelectionState(0, null);

                        // Grid entries always pass 0 as the third setTrack argument; only the list
                        // marks group ends.
                        holder.setTrack(file, file.size, 0);
                        chartItems.add(holder);
                    }

                    if (null == chartAdapter) {
                        chartAdapter = new PhotoAdapter(this, chartItems, R.layout.item_photo_chart);
                        chartAdapter.setMode(0);
                        chartAdapter.setItemClickListener(this);
                        chartGridView.setAdapter(chartAdapter);

                        // photoPaths is loaded here only on the first grid build; album changes
                        // reload it in onDirSelected before calling this method.
                        loadAlbumFiles(currentAlbumId);
                    } else {
                        // The same list object is refilled and passed back, so the adapter keeps
                        // its place in the GridView.
                        chartAdapter.updateData(chartItems);
                    }
                }
            } else if (mode == 1) {
                chartContainer.setVisibility(View.GONE);
                listView.setVisibility(View.VISIBLE);

                if (null == listAdapter || !currentAlbumId.equals(previousAlbumId)) {
                    listSectionKeys.clear();
                    listItems.clear();

                    // step counts photo entries only, so each photo's photoIndex equals its track
                    // position and its index in photoPaths even with headers in between. Tracks A
                    // and B from today and C from an older day give [Today, A=0, B=1, date, C=2].
                    int step = 0;
                    int length = albums.get(currentAlbumId).count;
                    for (int i = 0; i < length; i++) {
                        MediaCatalog.TrackInfo file = albums.get(currentAlbumId).tracks.get(i);
                        // The file's duration field is formatted as a date for grouping. The
                        // formatter follows the device time zone, so day edges fall on local
                        // midnight.
                        String key = dateFormat.format(file.dateTaken);
                        // Today and yesterday are recomputed for every photo; yesterday is now
                        // minus 86400000 ms, formatted with the same pattern.
                        String todayKey = dateFormat.format(System.currentTimeMillis());
                        String yesterdayKey = dateFormat.format(System.currentTimeMillis() - 24 * 60 * 60 * 1000);

                        String sectionKey;
                        if (key.equals(todayKey)) {
                            sectionKey = getText(R.string.data_format_today).toString();
                        } else if (key.equals(yesterdayKey)) {
                            sectionKey = getText(R.string.data_format_yestoday).toString();
                        } else {
                            sectionKey = key;
                        }

                        // A header is added only the first time a label appears, so a date that
                        // shows up again later in the track order gets no second header.
                        if (!listSectionKeys.containsKey(sectionKey)) {
                            listSectionKeys.put(sectionKey, sectionKey);
                            SelectionState section = new SelectionState(1, sectionKey);
                            listItems.add(section);
                        }

                        // The third setTrack argument is 1 for the last photo before the date key
                        // changes, or for the final photo, and 0 otherwise. For A and B on one day
                        // and C on another, this gives A 0, B 1, C 1.
                        if (i == length - 1) {
                            SelectionState holder = new SelectionState(0, null);

                            holder.setTrack(file, file.size, 1);
                            holder.photoIndex = step++;
                            listItems.add(holder);
                        } else {
                            MediaCatalog.TrackInfo nextFile = albums.get(currentAlbumId).tracks.get(i + 1);
                            String nextKey = dateFormat.format(nextFile.dateTaken);

                            if (key.equals(nextKey)) {
                                SelectionState holder = new SelectionState(0, null);

                                holder.setTrack(file, file.size, 0);
                                holder.photoIndex = step++;
                                listItems.add(holder);
                            } else {
                                SelectionState holder = new SelectionState(0, null);

                                holder.setTrack(file, file.size, 1);
                                holder.photoIndex = step++;
                                listItems.add(holder);
                            }
                        }
                    }

                    if (null == listAdapter) {
                        // The list reuses the item_video_list row layout, and adapter mode 1 marks
                        // it as the list form.
                        listAdapter = new PhotoAdapter(this, listItems, R.layout.item_video_list);
                        listAdapter.setMode(1);
                        listAdapter.setItemClickListener(this);

                        listView.setAdapter(listAdapter);
                    } else {
                        listAdapter.updateData(listItems);
                    }
                }
            }
        }
    }

    @Override
    public void handleMessages(Message msg, int what) {
        super.handleMessages(msg, what);

        // Messages that arrive after the activity has stopped are dropped, so no views, dialogs or
        // toasts are touched then; the scan-finished message still builds the albums' views.
        if (!isStoped || what == What.SCANALBUMS_END) {
            switch (what) {
                case What.HAVENO_PERMISSION: // storage permission denied
                    showToast(R.string.haveno_permission);

                    cancelProgressDialog();
                    // hasPermission is false on this path, so this brings up the retry view.
                    updateEmptyView();
                    break;
                case What.SCANALBUMS_END: // album scan finished
                    cancelProgressDialog();

                    // Copies the albums in map insertion order for the popup's list.
                    List<MediaCatalog> list = new ArrayList<>();
                    for (Map.Entry<String, MediaCatalog> entry : albums.entrySet()) {
                        list.add(entry.getValue());
                    }

                    View popupView = LayoutInflater.from(PhotosListActivity.this).inflate(R.layout.photo_popup, null);
                    albumPopup = new PhotoDirAdapter(list, popupView);
                    // Sets the window alpha back to fully opaque each time the popup closes.
                    albumPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
                        @Override
                        public void onDismiss() {
                            WindowManager.LayoutParams params = getWindow().getAttributes();
                            params.alpha = 1.0f;
                            getWindow().setAttributes(params);
                        }
                    });
                    albumPopup.setSelectionListener(this);

                    // The title is the album name followed by its count in brackets, e.g. name
                    // "Camera" with count 12 gives "Camera(12)".
                    titleTextView.setText(albums.get(currentAlbumId).name + "(" + albums.get(currentAlbumId).count + ")");
                    // After a scan the screen always opens on the grid.
                    switchView(0);
                    break;

                case What.SCANALBUMS_BEGIN: // album scan started
                    showProgressDialog(R.string.ablums_scanning);
                    break;
                case What.REQUEST_TIMEOUT:
                    cancelProgressDialog();

                    ServerController controller = ServerController.getInstance();
                    new StringBuilder().append(TAG).append(" case What.REQUEST_TIMEOUT");
                    // Stops the server that readyToPlay started for the file.
                    controller.stopServer();
                    showToast(R.string.request_timeout);

                    // notify has to be called while holding the object's monitor, or Java throws
                    // IllegalMonitorStateException. Flag 1 goes in first, so a thread waiting on
                    // TimeoutLockObject sees it after waking.
                    synchronized (TimeoutLockObject.getInstance()) {
                        DebugLog.logDebug(TAG, TAG + " handleMessages() case What.REQUEST_TIMEOUT");
                        TimeoutLockObject.getInstance().setLockFlag(1);
                        TimeoutLockObject.getInstance().notify();
                    }
                    break;

                case What.START_MOVIE: // open the photo pager
                    cancelProgressDialog();

                    Intent intent = new Intent(PhotosListActivity.this, PagerActivity.class);
                    // Passes the last accepted photo's position under the "photo_index" key.
                    intent.putExtra("photo_index", selectedPhotoIndex);
                    startActivity(intent);
                    break;

                case What.STOP_MOVIE:
                    cancelProgressDialog();

                    // Same wake-up as the timeout case, here on StopLockObject.
                    synchronized (StopLockObject.getInstance()) {
                        DebugLog.logDebug(TAG, TAG + " handleMessages() case What.STOP_MOVIE");
                        StopLockObject.getInstance().setLockFlag(1);
                        StopLockObject.getInstance().notify();
                    }
                    break;

                case What.PIN_CODE_INPUT_OK: // send the request for the selected photo
                    // The progress dialog covers the resend until a later message cancels it.
                    showProgressDialog();
                    // Resends for the photo chosen on the last accepted tap, with the same
                    // seven-character prefix strip as readyToPlay.
                    String path = DeviceManager.photoPaths.get(selectedPhotoIndex).substring(7);
                    ClientApplication app = ClientApplication.getInstance();

                    app.udpService.sendPhotoPlay(DeviceManager.selectedIp,
                            getFileName(path),
                            DeviceManager.photoPaths.size() == 1 ? true : false);
                    break;

                case What.PIN_CODE_INPUT_ERROR: // wrong pin code
                    cancelProgressDialog();
                    // Stops the server that readyToPlay started before the PIN was asked for.
                    ServerController.getInstance().stopServer();
                    showToast(R.string.pincode_input_error);
                    break;

                default:
                    break;
            }
        }
    }

    @Override
    public void initHandler() {
        // The stored handler is only used by onActivityResult; while it is null, the overlay
        // permission result is ignored.
        handler = getHandler();
    }

    private Handler handler = null;

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        DebugLog.logInfo("requestCode=" + requestCode + ", resultCode=" + resultCode + ", data=" + data);

        // Matches the request code onPhotoClick passes when it opens the overlay settings.
        final int SHOW_FLOAT_PERMISSION = 1001;

        if (SHOW_FLOAT_PERMISSION == requestCode) {
            permissionState = DeviceManager.checkFloatPermission();
            DebugLog.logVerbose("before f_permission=" + permissionState);
            // There is no delay if the permission already reads as granted, and 500 ms if not,
            // before the runnable checks again.
            long delay = 0;

            if (handler != null) {
                if (0 != permissionState) {
                    delay = 500;
                }
                handler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        permissionState = DeviceManager.checkFloatPermission();
                        DebugLog.logVerbose("after f_permission=" + permissionState);
                        if (0 == permissionState) {
                            // Retries with selectedPhotoIndex, the position of readyToPlay's last
                            // accepted call.
                            readyToPlay(selectedPhotoIndex);
                        } else {
                            // If the overlay permission is still missing, a dialog is requested
                            // instead of sending.
                            HandlerManager.getInstance().sendEmptyMessage(What.DIALOG_HAVENO_FLOAT_PERMISSION);
                        }
                    }
                }, delay);
            }
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.photo_back_imageView) {
            finish();
        } else if (id == R.id.photo_title_textView) {
            // albumPopup is only created when the scan-finished message is handled.
            if (albums.size() > 0) {
                albumPopup.showAsDropDown(titleTextView, 0, 0);
            }
        } else if (id == R.id.photo_pattern_ImageView) {
            // Toggles between grid and list. The icon is then set to the other drawable, so it
            // shows the view a later tap would open.
            if (patternMode == R.drawable.bg_video_list) {
                switchView(1);
                patternMode = R.drawable.bg_video_chart;
                patternImageView.setImageResource(patternMode);
            } else {
                switchView(0);
                patternMode = R.drawable.bg_video_list;
                patternImageView.setImageResource(patternMode);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_photo_list);

        // The date pattern comes from a string resource and is applied in the device's time zone,
        // so list sections follow local days.
        dateFormat = new SimpleDateFormat(getText(R.string.data_format_ymd).toString());
        dateFormat.setTimeZone(TimeZone.getDefault());

        castController = CastController.getInstance();
        backImageView = (ImageView) findViewById(R.id.photo_back_imageView);
        titleTextView = (TextView) findViewById(R.id.photo_title_textView);
        patternImageView = (ImageView) findViewById(R.id.photo_pattern_ImageView);

        documentEmptyView = (LinearLayout) findViewById(R.id.document_list_empty_view);
        listEmptyView = (LinearLayout) findViewById(R.id.list_empty_view);
        listRetryView = (TextView) findViewById(R.id.list_retry);
        emptyFileHintView = (TextView) findViewById(R.id.empty_file_hint_view);

        // 设置空文件列表重试
        listRetryView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestStoragePermission();
            }
        });

        chartContainer = (LinearLayout) findViewById(R.id.ll_photo_chart);
        clickPhotoHintView = (TextView) findViewById(R.id.click_photo_hint_view);
        chartGridView = (GridView) findViewById(R.id.photo_chart_gridView);

        listView = (StickyListView) findViewById(R.id.sticky_listview_photo_list);
        listView.setShadowVisible(false);
        listView.setFastScrollAlwaysVisible(false);

        backImageView.setOnClickListener(this);
        titleTextView.setOnClickListener(this);
        patternImageView.setOnClickListener(this);

        // The first album shown is the one whose key equals the pic_all text, so scan results must
        // store the full album under that same string.
        currentAlbumId = getText(R.string.pic_all).toString();
        patternMode = R.drawable.bg_video_list;

        // Count 0 until the scan-finished message sets the real title.
        titleTextView.setText(currentAlbumId + "(0)");
        chartContainer.setVisibility(View.VISIBLE);
        listView.setVisibility(View.GONE);

        // Comes last, after every view is bound, because the granted path starts the scan at once
        // and its messages touch these views.
        requestStoragePermission();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        DebugLog.logInfo("requestCode=" + requestCode + ", permissions=" + permissions + ", grantResults=" + grantResults);

        switch (requestCode) {
            // Code 1 is the one requestStoragePermission uses. Only the first result, for the read
            // permission, decides the outcome.
            case 1: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // 获得授权
                    DebugLog.logVerbose("获得权限，继续对应的操作");
                    hasPermission = true;
                    MediaScanner.loadImages(this, albums);
                } else {
                    // 未获得授权
                    DebugLog.logVerbose("未能获得权限，取消该操作但不要让应用退出");
                    hasPermission = false;

                    // A denial goes through the handler, so the toast and the empty view update
                    // run in handleMessages.
                    sendHandlerEmptyMessage(What.HAVENO_PERMISSION);
                }
                break;
            }
        }
    }

    /**
     * Only the write permission is checked. If it is already granted, the scan starts at once;
     * otherwise both permissions are requested and the answer arrives in
     * onRequestPermissionsResult. onCreate and the retry view both call this.
     */
    public final void requestStoragePermission() {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            DebugLog.logVerbose("We don't have permission so prompt the user");
            hasPermission = false;
            ActivityCompat.requestPermissions(
                    this,
                    PERMISSIONS,
                    1
            );
        } else {
            DebugLog.logVerbose("We have permission so try again");
            hasPermission = true;
            MediaScanner.loadImages(this, albums);
        }
    }

    @Override
    public final void onPhotoClick(int position) {
        // The overlay permission has to be granted before anything is sent. Without it, the system
        // overlay settings for this package open with request code 1001, and onActivityResult
        // retries.
        permissionState = DeviceManager.checkFloatPermission();

        if (0 == permissionState) {
            readyToPlay(position);
        } else {
            // 设置浮层权限
            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
            intent.setData(Uri.parse("package:" + getPackageName()));
            startActivityForResult(intent, 1001);
            Toast.makeText(PhotosListActivity.this, R.string.haveno_float_permission, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public final void onDirSelected(MediaCatalog catalog) {
        // The old id is saved even when the same album is picked again, so the next switchView
        // sees no change and reuses its items.
        previousAlbumId = currentAlbumId;
        currentAlbumId = catalog.key;
        titleTextView.setText(catalog.name + "(" + catalog.count + ")");

        // Only a change of album reloads photoPaths and rebuilds whichever view patternMode says
        // is showing; picking the same album just closes the popup.
        if (!currentAlbumId.equals(previousAlbumId)) {
            loadAlbumFiles(currentAlbumId);

            if (patternMode == R.drawable.bg_video_list) {
                switchView(0);
            } else if (patternMode == R.drawable.bg_video_chart) {
                switchView(1);
            }
        }

        albumPopup.dismiss();
    }
}
