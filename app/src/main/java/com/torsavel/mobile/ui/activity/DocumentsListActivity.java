/*
 * Lists the office documents found on external storage and casts a chosen one to a connected
 * receiver. onCreate checks storage permission, scanDocuments loads the list on a background
 * thread, and the scan's end message makes handleMessages fill the title, the empty views and the
 * adapter. A file tap goes through click throttles, a device check, an overlay-permission check
 * and an optional warning dialog. Then playDocument starts the local server for the file and sends
 * a UDP play request, or asks for a PIN. Receiver replies come back as messages to handleMessages,
 * which shares selectedItem, list and the throttle timestamps with the click path.
 */
package com.torsavel.mobile.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.torsavel.mobile.R;
import com.torsavel.mobile.base.BaseActivity;
import com.torsavel.mobile.base.HandlerManager;
import com.torsavel.mobile.bean.DeviceInfo;
import com.torsavel.mobile.bean.MediaCatalog;
import com.torsavel.mobile.bean.TransferRecord;
import com.torsavel.mobile.common.AppStatusManager;
import com.torsavel.mobile.common.DeviceManager;
import com.torsavel.mobile.common.StopLockObject;
import com.torsavel.mobile.common.TimeoutLockObject;
import com.torsavel.mobile.common.What;
import com.torsavel.mobile.component.net.ServerController;
import com.torsavel.mobile.component.view.device.DocWarningDialog;
import com.torsavel.mobile.component.view.sticky.StickyListView;
import com.torsavel.mobile.ui.ClientApplication;
import com.torsavel.mobile.ui.adapter.FileAdapter;
import com.torsavel.mobile.ui.adapter.PhotoDirAdapter;
import com.torsavel.mobile.util.DebugLog;
import com.torsavel.mobile.util.MediaScanner;
import com.torsavel.mobile.util.SystemUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

/**
 * Serves as its own click listener for the header views and as the callback target of
 * PhotoDirAdapter and FileAdapter.
 */
public class DocumentsListActivity extends BaseActivity implements View.OnClickListener, PhotoDirAdapter.PhotoDirSelectListener, FileAdapter.FileClickListener {


    private ImageView backImageView, patternImageView;
    private TextView titleTextView;

    private LinearLayout documentEmptyView, listEmptyView;
    private FileAdapter adapter;
    private StickyListView listView;
    private SimpleDateFormat dateFormat;
    private boolean hasPermission;

    private String titleLabel;
    private TextView emptyHintTextView, retryTextView;
    private int patternIcon;
    /**
     * Requested together under request code 1; onRequestPermissionsResult decides from
     * grantResults[0] alone, which belongs to the first entry here.
     */
    private static String[] PERMISSIONS_STORAGE = { "android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE" };

    /**
     * Returns the text after the last '/', e.g. "/sdcard/docs/a.pdf" gives "a.pdf"; with no slash
     * lastIndexOf is -1, so the whole path comes back, and a trailing slash gives an empty name.
     */
    private static String getFileName(String path) {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    /**
     * Does nothing unless storage state is MEDIA_MOUNTED; in that case no progress dialog is
     * shown, no end message is sent, and list and the views keep their previous state.
     */
    private void scanDocuments(final Context context) {
        boolean hasSdCard = false;
        String storageState = Environment.getExternalStorageState();
        if (storageState.equals(Environment.MEDIA_MOUNTED)) {
            hasSdCard = true;
        }
        if (hasSdCard) {
            // Sent before the thread starts, so the scanning progress dialog comes up before the
            // end message can cancel it.
            HandlerManager.getInstance().sendEmptyMessage(What.SCANALBUMS_BEGIN);
            new  Thread() {
                public void run() {
                    // Replaces the list field from the worker thread; the UI reads it only after
                    // SCANALBUMS_END arrives through the handler.
                    list = MediaScanner.loadDocuments(context);
                    HandlerManager.getInstance().sendEmptyMessage(DocumentsListActivity.class.hashCode(), What.SCANALBUMS_END);
                }
            }.start();
        }
    }

    /**
     * Returns true only when permission is held and the list is non-empty; the caller binds the
     * adapter only in that case, and the list view is shown again here.
     */
    private boolean updateViewVisibility() {
        boolean hasItems = false;
        // Without permission, the retry text is shown so the user can ask again; the list-empty
        // view stays hidden.
        if(!hasPermission){
            listView.setVisibility(View.GONE);
            documentEmptyView.setVisibility(View.VISIBLE);
            retryTextView.setVisibility(View.VISIBLE);
            listEmptyView.setVisibility(View.GONE);
            return hasItems;
        }

        // Covers a null result from the scan as well as an empty one, showing the no-document hint
        // without a retry.
        if (list == null || list.size() <= 0) {
            listView.setVisibility(View.GONE);
            documentEmptyView.setVisibility(View.VISIBLE);
            retryTextView.setVisibility(View.GONE);
            listEmptyView.setVisibility(View.VISIBLE);
            emptyHintTextView.setText(R.string.image_nodocument);
        } else {
            listView.setVisibility(View.VISIBLE);
            documentEmptyView.setVisibility(View.GONE);
            hasItems = true;
        }
        return hasItems;
    }
    /**
     * Created lazily on the first warning in playSelected and reused afterwards.
     */
    DocWarningDialog confirmDialog;
    List<TransferRecord> list = new ArrayList<>();
    String logTag = "DocumentsListActivity";

    @Override
    public void onClick(View view) {
        // Title and pattern views also route here, but only the back image has an effect.
        if (view.getId() == R.id.photo_back_imageView) {
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_document_list);
        this.dateFormat = new SimpleDateFormat(getText(R.string.data_format_ymd).toString());
        // The pattern comes from a string resource and the zone is fixed to GMT+0, so formatted
        // dates do not shift with the device's time zone.
        this.dateFormat.setTimeZone(TimeZone.getTimeZone("GMT+0"));
        this.backImageView = ((ImageView)findViewById(R.id.photo_back_imageView));

        this.titleTextView = ((TextView)findViewById(R.id.photo_title_textView));
        this.patternImageView = ((ImageView) findViewById(R.id.photo_pattern_ImageView));
        this.documentEmptyView = ((LinearLayout)findViewById(R.id.document_list_empty_view));
        this.listEmptyView = ((LinearLayout)findViewById(R.id.list_empty_view));

        retryTextView = (TextView)findViewById(R.id.list_retry);
        this.emptyHintTextView = ((TextView)findViewById(R.id.empty_file_hint_view));

        retryTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Retrying runs the same permission flow as startup, so a grant here leads
                // straight into a scan.
                requestStoragePermission();
            }
        });

        this.listView = ((StickyListView)findViewById(R.id.sticky_listview_document_list));
        this.listView.setShadowVisible(false);
        this.listView.setFastScrollAlwaysVisible(false);
        this.backImageView.setOnClickListener(this);
        this.titleTextView.setOnClickListener(this);

        this.patternImageView.setOnClickListener(this);
        this.patternImageView.setVisibility(View.GONE);
        this.titleTextView.setCompoundDrawables(null, null, null, null);
        this.titleLabel = getText(R.string.document_all).toString();
        this.patternIcon = R.drawable.bg_video_list;
        // Shows a count of zero until SCANALBUMS_END rewrites the title with the scanned list
        // size.
        this.titleTextView.setText(this.titleLabel + "(0)");
        // Called last because the permission and scan results update listView and the empty views
        // bound above.
        requestStoragePermission();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        DebugLog.logInfo("requestCode=" + requestCode +", permissions=" + permissions + ", grantResults=" + grantResults);
        // Only request code 1, the one requestStoragePermission uses, is handled; other codes fall
        // through without effect.
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    DebugLog.logVerbose("获得权限，继续对应的操作");
                    hasPermission = true;
                    scanDocuments(getApplicationContext());
                } else {
                    DebugLog.logVerbose("未能获得权限，取消该操作但不要让应用退出");
                    hasPermission = false;
                    // The handler answers this with a toast and updateViewVisibility, which then
                    // shows the retry text.
                    sendHandlerEmptyMessage(What.HAVENO_PERMISSION);
                }
                return;
            }
        }
    }


    /**
     * Checks only the write permission; if it is held, scanning starts at once, otherwise both
     * permissions are requested and the answer arrives in onRequestPermissionsResult.
     */
    public final void requestStoragePermission() {
        int permission = ActivityCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE");

        if (permission != PackageManager.PERMISSION_GRANTED) {
            DebugLog.logVerbose("We don't have permission so prompt the user");
            hasPermission = false;
            ActivityCompat.requestPermissions(this, PERMISSIONS_STORAGE, 1);
        } else {
            DebugLog.logVerbose("We have permission so try again");
            hasPermission = true;
            scanDocuments(getApplicationContext());
        }

    }


    @Override
    public final void onDirSelected(MediaCatalog catalog) {
        // The title shows name and count now, but the next SCANALBUMS_END rebuilds it from this
        // key plus the list size.
        this.titleLabel = catalog.key;
        this.titleTextView.setText(catalog.name + "(" + catalog.count + ")");
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        DebugLog.logInfo("requestCode="+requestCode +", resultCode=" + resultCode + ", data=" + data);
        // 1001: returned from the overlay permission settings screen
        if (1001 == requestCode) {
            permissionState = DeviceManager.checkFloatPermission();
            DebugLog.logVerbose("before f_permission=" + permissionState);
            if (handler != null) {
                handler.postDelayed(new Runnable() {
                    public void run() {
                        permissionState = DeviceManager.checkFloatPermission();
                        DebugLog.logVerbose("after f_permission=" + permissionState);
                        if (permissionState == 0) {
                            // Uses selectedItem from the tap that opened the settings screen.
                            playSelected();
                        } else {
                            HandlerManager.getInstance().sendEmptyMessage(What.DIALOG_HAVENO_FLOAT_PERMISSION);
                        }

                    }
                }, permissionState != 0 ? 500 : 0);
            }
        }
    }

    /**
     * 0 is the state in which playback goes ahead without the overlay permission screen.
     */
    int permissionState = 0;
    private Handler handler = null;

    /**
     * Three separate gates: 500 ms between taps, 2000 ms between play attempts and 1000 ms between
     * sends. Taps at 0 and 300 ms: the second fails the tap gate. Taps at 0 and 1500 ms: the
     * second passes the tap gate but fails the play gate.
     */
    private long   lastPlayTime  = 0, playTime = 0, lastSendTime = 0, sendTime = 0;
    private long   lastClickTime = 0, clickTime = 0;
    @Override
    public final void onFileClick(TransferRecord record) {
        clearToast();
        // Non-office files are rejected before any throttle, so they never move the timestamps.
        if(!SystemUtils.isOfficeDocument(record.filePath)){
            showToast(R.string.unsupport_document);
            return;
        }
        DebugLog.logVerbose("click touping...,path" + "=" + record.filePath);

        clickTime = System.currentTimeMillis();
        if (clickTime - lastClickTime < 500) {
            return;
        }
        // Updated before the device check, so a tap with no device still blocks the next tap for
        // 500 ms.
        lastClickTime = clickTime;

        if (DeviceManager.getDeviceCount() > 0) {
            ClientApplication clientApplication = ClientApplication.getInstance();
            // With no UDP service the tap ends silently, with no toast.
            if (clientApplication.udpService != null) {
                // 防止播放点击太快，造成发多个请求。
                playTime = System.currentTimeMillis();
                if (playTime - lastPlayTime < 2000) {
                    DebugLog.logVerbose("-----你点击过快-----,space_time=" +(playTime - lastPlayTime));
                    return;
                }

                // Set before the same-file check below, so a rejected repeat still starts a new
                // 2000 ms window.
                lastPlayTime = playTime;
                selectedItem = record;
                boolean isSamePath = selectedItem.filePath.equals(DeviceManager.nowPlaying.path);
                // Tapping the file already being played while the app is not free is ignored.
                if(isSamePath && !AppStatusManager.isFree()) return;
                permissionState = DeviceManager.checkFloatPermission();
                if(permissionState == 0){// 不弹悬浮框时
                    playSelected();
                }else {
                    // Opens the overlay permission settings; coming back triggers onActivityResult
                    // with 1001, which retries playback.
                    Intent intent = new Intent("android.settings.action.MANAGE_OVERLAY_PERMISSION");
                    intent.setData(Uri.parse("package:" + getPackageName()));
                    startActivityForResult(intent, 1001);
                    Toast.makeText(this,R.string.haveno_float_permission, Toast.LENGTH_SHORT).show();
                }
            }
        } else {
            showToast(R.string.device_unsearched);
        }
    }

    private TransferRecord selectedItem;
    /**
     * selectedItem stays set after playback, so a later 1001 result replays the last chosen file.
     * When showDocWarning is set, the user confirms through a dialog first. The dialog is created once
     * and reused, and its OK listener reads selectedItem at click time.
     */
    private void playSelected(){
        // Does nothing when no file has been chosen yet.
        if(selectedItem!=null){
            boolean showWarning = ClientApplication.getInstance().showDocWarning;
            if (!showWarning) {
                playDocument(selectedItem);
            } else {
                if (confirmDialog == null) {
                    confirmDialog = new DocWarningDialog(DocumentsListActivity.this);
                    confirmDialog.setOkListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            confirmDialog.dismiss();
                            playDocument(selectedItem);
                        }
                    });
                }
                if (!confirmDialog.isShowing()) {
                    confirmDialog.show();
                }
            }
        }
    }
    /**
     * Starts the server for the file first, and sends a request only if that succeeds; a failed
     * start is only logged. With no PIN in use (isUsePinCode 0 or PINCODE 0) a progress dialog is
     * shown and the play request carries the file name, size and modified date. With isUsePinCode
     * 1 a PIN dialog is requested, and PIN_CODE_INPUT_OK sends the request later.
     */
    private void playDocument(TransferRecord item){
        sendTime = System.currentTimeMillis();
        if (sendTime - lastSendTime < 1000) {
            return;
        }
        lastSendTime = sendTime;

        // Kept in a field, unlike the request values, which come from the item passed in.
        currentPath = item.filePath;

        boolean serverStarted = ServerController.getInstance().startServer(currentPath);
        DebugLog.logVerbose("serverStarted  path = " + currentPath);

        if (!serverStarted) {
            DebugLog.logVerbose("serverStartedSuccess=" + serverStarted);
        } else {
            DebugLog.logVerbose("serverStartedSuccess=" + serverStarted);
            if (DeviceManager.getDeviceCount() > 0) {
                DeviceInfo deviceInfo = DeviceManager.getDeviceInfo(DeviceManager.connectedIp);
                // With no record for the connected address, nothing is sent and the server stays
                // started.
                if (deviceInfo != null) {
                    if (deviceInfo.isUsePinCode == 0 || deviceInfo.PINCODE == 0) {
                        showProgressDialog();
                        ClientApplication.getInstance().udpService.sendPlayRequest(DeviceManager.connectedIp, getFileName(currentPath), item.size, item.modifiedDate);
                    } else if (deviceInfo.isUsePinCode == 1) {// 有pincode
                        HandlerManager.getInstance().sendEmptyMessage(What.DIALOG_INPUT_PINCODE);

                    }
                }
            } else {
                showToast(R.string.device_unsearched);
            }
        }
    }

    @Override
    public void handleMessages(Message msg, int what) {
        // Dispatches both scan progress and receiver replies to play requests.
        super.handleMessages(msg, what);
        // Messages that arrive after the activity is stopped are dropped, so no dialog or toast
        // appears on a hidden screen; the scan result is still taken in.
        if (isStoped && what != What.SCANALBUMS_END) return;
        switch (what) {
            case What.REQUEST_TIMEOUT:// 请求超时
                cancelProgressDialog();
                // The request timed out, so the server started for the file is stopped.
                ServerController.getInstance().stopServer();
                showToast(R.string.request_timeout);

                // notify must run while holding the same object's monitor; the flag set before it
                // tells the woken waiter that the timeout occurred.
                synchronized (TimeoutLockObject.getInstance()) {
                    TimeoutLockObject.getInstance().setLockFlag(1);
                    TimeoutLockObject.getInstance().notify();
                }
                break;
            case What.PIN_CODE_INPUT_OK:
                showProgressDialog();
                // Rebuilds the request from selectedItem, not currentPath, and bypasses the send
                // throttle in playDocument.
                String filePath = selectedItem.filePath;
                ClientApplication.getInstance().udpService.sendPlayRequest(DeviceManager.connectedIp,
                        getFileName(filePath), selectedItem.size, selectedItem.modifiedDate);
                break;
            case What.PIN_CODE_INPUT_ERROR:
                cancelProgressDialog();
                showToast(R.string.pincode_input_error);
                break;
            case What.DOCUMENT_PLAY_READY:
                cancelProgressDialog();
                showToast(R.string.document_play_success);
                DeviceInfo deviceInfo = DeviceManager.getDeviceInfo(DeviceManager.connectedIp);
                byte supportsRemoteControl = 0;
                if (deviceInfo != null) {
                    // Bit 4 of the receiver's config decides whether the remote control screen
                    // opens; with no device record it stays 0 and the screen does not open.
                    supportsRemoteControl = DeviceManager.getBit(deviceInfo.receiverConfig, 4);
                }
                if (1 == supportsRemoteControl) {// 打开远程控制界面
                    Intent intent = new Intent(DocumentsListActivity.this, RemoteControlActivity.class);
                    // The message's bundle is forwarded unchanged to the remote control screen.
                    intent.putExtras(msg.getData());
                    startActivity(intent);
                }
                break;
            case What.DOCUMENT_PLAY_NO_WPS:
                cancelProgressDialog();
                showToast(R.string.document_play_no_wps);
                // This error closes the list screen after the toast.
                finish();
                break;
            case What.DOCUMENT_PLAY_RECEIVER_PARSER_DOC_ERR:
                cancelProgressDialog();
                showToast(getString(R.string.parser_doc_err));
                finish();
                break;
            case What.REFUSE_PLAY_BY_LOCK_MODE:
                cancelProgressDialog();
                showToast(getString(R.string.lockmode_playing));
                break;
            case What.REFUSE_PLAY_BY_MASTER_PAPA_MODE:
                cancelProgressDialog();
                showToast(getString(R.string.masterpapa_playing));
                break;
            case What.DOCUMENT_PLAY_NO_MEMORY:// 内存不足的出错提示
                cancelProgressDialog();
                showToast(getString(R.string.mem_not_enough));
                break;
            case What.DOCUMENT_PLAY_CREATE_ERROR:// 创建播放器错误
                showToast(R.string.document_play_create_error);
                finish();
                break;
            case What.STOP_MOVIE:
                cancelProgressDialog();
                // Same handshake as the timeout case, waking a thread waiting on the stop lock
                // object.
                synchronized (StopLockObject.getInstance()) {
                    StopLockObject.getInstance().setLockFlag(1);
                    StopLockObject.getInstance().notify();
                }
                break;
            case What.VIDEONAME_TOO_LONG:// 视频名称过长
                // The receiver rejected the name, so the server started for it is stopped.
                ServerController.getInstance().stopServer();
                showToast(R.string.video_name_too_long);
                break;
            case What.SCANALBUMS_BEGIN:
                showProgressDialog(R.string.doc_scanning);
                break;
            case What.SCANALBUMS_END:
                cancelProgressDialog();
                // The title uses this.titleLabel, which onDirSelected may have replaced with a catalog
                // title.
                this.titleTextView.setText(this.titleLabel + "(" + this.list.size() + ")");
                if (updateViewVisibility()) {
                    // The adapter is built on the first non-empty scan; later scans only hand it
                    // the new list.
                    if (this.adapter == null) {
                        this.adapter = new FileAdapter(this, this.list, R.layout.item_document_list);
                        this.adapter.setClickListener(this);
                        this.listView.setAdapter(this.adapter);
                    } else {
                        this.adapter.setData(this.list);
                    }
                }
                break;
            case What.HAVENO_PERMISSION:
                showToast(R.string.haveno_permission);
                cancelProgressDialog();
                // Refreshes the views into the no-permission state, which shows the retry text.
                updateViewVisibility();
                break;
        }
    }


    @Override
    public void initHandler() {
        // onActivityResult needs this handler to schedule its second overlay permission check.
        handler = this.getHandler();
    }
    /**
     * Set only in playDocument, to the path of the last file sent to the server.
     */
    private String currentPath;
}
