/*
 * Main screen of a demo app that finds screen-cast receivers on the local Wi-Fi through the
 * TFFMobileApi singleton, connects to one, and then starts or stops screen mirroring or opens a
 * media browser to push photos, video or music. Most of the flow runs on messages: pull-down
 * gestures and lifecycle callbacks post refresh codes to HandlerManager, and the SDK reports
 * mirror start, stop, timeout and PIN errors, all of which arrive in handleMessages. Starting a
 * mirror needs the overlay permission first, then the system screen-capture consent, whose result
 * in onActivityResult starts the SDK mirror with a PIN taken from ClientConfig. A status-bar
 * notification and a broadcast receiver offer the same start/stop toggle from outside the
 * activity. Connection state lives in devIp, devName, deviceInfo and is_need_pincode, which every
 * disconnect path resets together.
 */
package com.quatetor.testtffmobilesdk.activity;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.RemoteViews;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.quatetor.testtffmobilesdk.R;
import com.quatetor.testtffmobilesdk.adapter.DeviceListAdapter;
import com.quatetor.testtffmobilesdk.common.ClientConfig;
import com.quatetor.testtffmobilesdk.common.Constant;
import com.quatetor.testtffmobilesdk.component.MyPopupWindow;
import com.quatetor.testtffmobilesdk.component.TempPopupWindow;
import com.quatetor.testtffmobilesdk.dialog.PinCodeInputDialog;
import com.quatetor.testtffmobilesdk.service.MyService;
import com.quatetor.testtffmobilesdk.upgrade.LangGuoHttpFactory;
import com.quatetor.testtffmobilesdk.utils.CommonUtil;
import com.torsavel.mobile.base.HandlerManager;
import com.torsavel.mobile.bean.DeviceInfo;
import com.torsavel.mobile.common.PlayLockObject;
import com.torsavel.mobile.common.StopLockObject;
import com.torsavel.mobile.common.TimeoutLockObject;
import com.torsavel.mobile.common.What;
import com.torsavel.mobile.sdk.TFFMobileApi;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Acts as the device list adapter's connect callback (onConnectDevice) and as the PIN dialog's
 * completion callback (onInputCompletion); the base class delivers handler messages to
 * handleMessages and Wi-Fi changes to networkChanged.
 */
public class MainActivity extends com.torsavel.mobile.base.BaseActivity implements DeviceListAdapter.OnConnectBtnClickListener, PinCodeInputDialog.InputCompleteListener {
    private static final String TAG = MainActivity.class.getSimpleName();

    private TextView connected_dev_name_text, finding_dev_textview, header_text,
            connected_dev_ip_text, set_wifi_textview, textview_select_device, tv_start_mirror;

    private ImageView iv_disconnect, mirror_img, imgMore;

    private RelativeLayout mirror_layout, push_photo_layout, push_video_layout, push_music_layout, main_root,
            no_device_layout_root, wifi_closed_layout_root, alert_window_layout_root, refresh_layout;

    private ScrollView connected_layout;

    private ProgressBar finding_dev_pro_bar;

    private ListView device_listview;

    /**
     * Device picked in the list; null until onConnectDevice runs, and the mirror-start paths in
     * the click handler and the receiver do nothing while it is null.
     */
    private DeviceInfo deviceInfo = null;

    private Button btn_check_network, alert_window_set_btn;

    /**
     * Backing list shared with DeviceListAdapter; getDevices and networkChanged change it in
     * place, so the adapter keeps the same reference, and its size also decides whether the list
     * view scrolls (7 or more entries).
     */
    private List<DeviceInfo> list = new ArrayList<>();

    private DeviceListAdapter mDeviceListAdapter;

    private NotificationManager mNotificationManager;

    private IntentFilter mFilter;

    private MediaProjectionManager mediaProjectionManager;

    /**
     * Built in onActivityResult from the screen-capture consent and handed to startTffMirror
     * together with devIp.
     */
    public MediaProjection mediaProjection;

    private MyPopupWindow menuPopupWindow;

    /**
     * Last overlay-permission check result, where 0 means granted; onResume reads this stored
     * value on vivo-branded devices instead of checking again, so it reflects the most recent
     * check in startMirror or onActivityResult.
     */
    private int overlayPermission = 0;

    /**
     * True from MSG_REFRESH_DEVICE until the following MSG_READY_TO_REFRESH_DEVICE is handled;
     * meanwhile the gesture listener consumes every touch, so a second pull cannot start an
     * overlapping scan.
     */
    private boolean isFindingDevice = false;

    /**
     * devName and devIp are set by onConnectDevice and cleared to null on disconnect or Wi-Fi
     * loss; they are passed to isDeviceExisted before any mirror or push action, and pinCodeStr
     * holds the last PIN typed and is reset to "0" once mirroring starts.
     */
    private String pinCodeStr = null, devName, devIp;

    private PinCodeInputDialog pinCodeInputDialog;

    private Handler myHandler = null;

    /**
     * Copied from deviceInfo.isUsePinCode; a value of 1 means the PIN dialog must be answered
     * before the first mirror, and every disconnect path sets it back to 0.
     */
    private int is_need_pincode;

    /**
     * Window in milliseconds during which a second back press exits; onBackPressed arms
     * BACKKEY_FLAG and a delayed runnable clears it after this time.
     */
    private final int BACKKEY_TIME = 3000;
    private boolean BACKKEY_FLAG;

    /**
     * preClickTime debounces startMirror (1200 ms), preTouchTime is used by the root touch filter
     * (500 ms), and the last two let a disconnect tap be ignored when it comes within 500 ms of a
     * mirror tap.
     */
    private long preClickTime = 0;
    private long preTouchTime = 0;
    private long mirrorLayoutClickTime = 0;
    private long disconnectClickTime = 0;

    private TempPopupWindow tempPopupWindow;


    /**
     * Binds the views and their listeners; it must run right after setContentView, because handler
     * messages, the receiver and onResume use these fields with almost no null checks.
     */
    private void initView() {
        connected_dev_name_text = (TextView) findViewById(R.id.connected_dev_name_text);
        connected_dev_ip_text = (TextView) findViewById(R.id.connected_dev_ip_text);
        iv_disconnect = (ImageView) findViewById(R.id.iv_disconnect);
        mirror_img = (ImageView) findViewById(R.id.mirror_img);
        mirror_layout = (RelativeLayout) findViewById(R.id.mirror_layout);
        push_photo_layout = (RelativeLayout) findViewById(R.id.push_photo_layout);
        push_video_layout = (RelativeLayout) findViewById(R.id.push_video_layout);
        push_music_layout = (RelativeLayout) findViewById(R.id.push_music_layout);

        iv_disconnect.setOnClickListener(onClickListener);
        mirror_layout.setOnClickListener(onClickListener);
        push_photo_layout.setOnClickListener(onClickListener);
        push_video_layout.setOnClickListener(onClickListener);
        push_music_layout.setOnClickListener(onClickListener);

        tv_start_mirror = (TextView) findViewById(R.id.tv_start_mirror);
        imgMore = (ImageView) findViewById(R.id.image_more_menu);
        imgMore.setOnClickListener(onClickListener);

        no_device_layout_root = (RelativeLayout) findViewById(R.id.no_device_layout);
        wifi_closed_layout_root = (RelativeLayout) findViewById(R.id.wifi_closed_layout);
        alert_window_layout_root = (RelativeLayout) findViewById(R.id.alert_window_layout_root);
        refresh_layout = (RelativeLayout) findViewById(R.id.refresh_layout);

        connected_layout = (ScrollView) findViewById(R.id.connected_layout);

        set_wifi_textview = (TextView) findViewById(R.id.set_wifi_textview);
        set_wifi_textview.setOnClickListener(onClickListener);

        textview_select_device = (TextView) findViewById(R.id.textview_select_device);

        btn_check_network = (Button) findViewById(R.id.btn_check_network);
        btn_check_network.setOnClickListener(onClickListener);

        alert_window_set_btn = (Button) findViewById(R.id.alert_window_set_btn);
        alert_window_set_btn.setOnClickListener(onClickListener);

        main_root = (RelativeLayout) findViewById(R.id.main_root);
        // Listener logic: a touch event arriving within 500 ms of the previous one returns true
        // (consumed), otherwise false; preTouchTime is updated either way, so events 300 ms apart
        // at t=1000 and t=1300 give diffTime 300 and the second is consumed.
        main_root.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                long curTouchTime = System.currentTimeMillis();

                long diffTime = curTouchTime - preTouchTime;

                Log.e(TAG, "onTouch() diffTime=" + diffTime);

                if (diffTime < 500) {
                    preTouchTime = curTouchTime;
                    return true;
                }
                preTouchTime = curTouchTime;
                return false;
            }
        });
        // Pull-down refresh gesture on the root; each call to setGestureListener makes a new
        // listener with its own four position fields.
        setGestureListener(main_root);

        header_text = (TextView) findViewById(R.id.header_text);
        finding_dev_textview = (TextView) findViewById(R.id.finding_dev_textview);
        finding_dev_pro_bar = (ProgressBar) findViewById(R.id.finding_dev_pro_bar);
        device_listview = (ListView) findViewById(R.id.device_listview);
        setGestureListener(device_listview);
        mDeviceListAdapter = new DeviceListAdapter(this, list);
        mDeviceListAdapter.setOnConnectBtnClickListener(this);
        device_listview.setAdapter(mDeviceListAdapter);

        // With fewer than 7 entries this consumes the touch so the list does not scroll; at 7 or
        // more it asks the parent not to intercept and returns false so the ListView scrolls
        // itself.
        device_listview.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (list.size() >= 7) {
                    v.getParent().requestDisallowInterceptTouchEvent(true);
                    return false;
                } else {
                    return true;
                }
            }
        });
    }

    /**
     * Detects a downward drag: ACTION_DOWN stores the start point, ACTION_MOVE the latest point,
     * and a drop of more than 150 px shows the header and, on release, posts MSG_REFRESH_DEVICE.
     * Example: down at y=100, move to y=300 gives 200 > 150, so the header appears and lifting the
     * finger starts a scan.
     */
    private void setGestureListener(View view) {
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // While a scan is in progress every event is consumed unprocessed, so no new
                // gesture state is recorded until MSG_READY_TO_REFRESH_DEVICE clears the flag.
                if (isFindingDevice) {
                    return true;
                }

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        mPosX = event.getX();
                        mPosY = event.getY();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        mCurPosX = event.getX();
                        mCurPosY = event.getY();
                        if (mCurPosY - mPosY > 150.0F) {
                            header_text.setVisibility(View.VISIBLE);
                        }
                        break;
                    // mCurPosY keeps its value from the last MOVE, so a release with no MOVE in
                    // between is compared against the position left by the earlier gesture.
                    case MotionEvent.ACTION_UP:
                        header_text.
                                setVisibility(View.GONE);
                        // pull-down gesture triggers a device refresh
                        if (mCurPosY - mPosY > 150.0) {
                            HandlerManager.getInstance().sendEmptyMessage(Constant.MSG_REFRESH_DEVICE);
                        }
                        break;
                    case MotionEvent.ACTION_OUTSIDE:
                        break;
                }
                return true;
            }

            // Per-listener state; the DOWN values persist between events of one gesture, and the
            // MOVE values also persist across gestures.
            private float mPosX, mPosY, mCurPosX, mCurPosY;
        });
    }

    /**
     * Single click handler for all tiles and buttons, dispatched by view id; every media action
     * first checks through isDeviceExisted that the connected receiver is still present on the
     * current SSID.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String wifiSsid;
            int isDeviceExist;
            int position;
            switch (v.getId()) {
                case R.id.iv_disconnect:
                    // A disconnect tap within 500 ms after the last mirror tap is ignored; e.g.
                    // mirror tapped at 10 000 ms and disconnect at 10 300 ms gives 300 < 500, so
                    // nothing happens.
                    disconnectClickTime = System.currentTimeMillis();
                    if ((disconnectClickTime - mirrorLayoutClickTime) >= 500) {
                        disconnect(devIp, 0);
                        TFFMobileApi.getInstance().setCurrentSelectedIp(null);
                        // Status 1 is treated as screen mirroring and any other non-zero value as
                        // movie playback, and whichever is active is stopped before the screen
                        // goes back to the device list.
                        int status = TFFMobileApi.getInstance().getMirrorStatus();
                        if (1 == status) {
                            TFFMobileApi.getInstance().stopTffMirror();
                        } else if (0 != status) {
                            TFFMobileApi.getInstance().stopTffMovie();
                        }
                        // Switches the screen from the connected panel back to the device list;
                        // the Wi-Fi-off panel is hidden only when the list already has entries.
                        connected_layout.setVisibility(View.GONE);

                        no_device_layout_root.setVisibility(View.GONE);
                        if (list.size() > 0) {
                            wifi_closed_layout_root.setVisibility(View.GONE);
                        }
                        refresh_layout.setVisibility(View.VISIBLE);
                        textview_select_device.setVisibility(View.VISIBLE);
                        device_listview.setVisibility(View.VISIBLE);

                        // Reloads the device list 500 ms later, then clears the connection state
                        // so later actions see no selected device.
                        HandlerManager.getInstance().sendEmptyMessageDelayed(Constant.MSG_READY_TO_REFRESH_DEVICE, 500);
                        is_need_pincode = 0;

                        devName = null;
                        devIp = null;
                    }
                    break;
                case R.id.mirror_layout:
                    // Recorded so the disconnect handler can ignore a tap that lands within 500 ms
                    // of this one.
                    mirrorLayoutClickTime = System.currentTimeMillis();
                    int permission = CommonUtil.checkHasCanDrawOverlaysPermission();

                    wifiSsid = TFFMobileApi.getInstance().getWifiSsid();
                    isDeviceExist = TFFMobileApi.getInstance().isDeviceExisted(devIp, wifiSsid, devName);

                    int mirror_status = TFFMobileApi.getInstance().getMirrorStatus();

                    Log.e("play-stop", "onClickListener() mirror_layout, mirror_status=" + mirror_status);

                    Log.e("play-stop", "onClickListener() mirror_layout, wifiSsid=" + wifiSsid + "; isDeviceExist="
                            + isDeviceExist + "; devIp=" + devIp + "; devName=" + devName + "; permission=" + permission);

                    // mirror_status is read once, so after this stop the later branches still see
                    // 1; with the device present and permission granted, the else branch below
                    // therefore returns without starting a new mirror, making the tile a stop
                    // toggle while mirroring.
                    if (1 == mirror_status) {
                        Log.e("play-stop", "onClickListener() mirror_layout, before call stopTffMirror()");
                        TFFMobileApi.getInstance().stopTffMirror();
                        Log.e("play-stop", "onClickListener() mirror_layout, after call stopTffMirror()");
                    }
                    // isDeviceExisted is treated as returning 0 when the receiver is present; any
                    // other value only shows a toast.
                    if (0 != isDeviceExist) {
                        showToast(R.string.dev_not_exist);
                    } else if (permission != 0) {
                        showToast(R.string.no_alert_permission_tip);
                        if (alert_window_layout_root != null) {
                            alert_window_layout_root.setVisibility(View.VISIBLE);
                        }
                        if (pinCodeInputDialog != null) {
                            pinCodeInputDialog.dismiss();
                            pinCodeInputDialog = null;
                        }
                    } else {
                        if (1 == mirror_status) {
                            Log.e("play-stop", "onClickListener() mirror_layout, before call stopTffMirror()");
                            TFFMobileApi.getInstance().stopTffMirror();
                            Log.e("play-stop", "onClickListener() mirror_layout, after call stopTffMirror()");
                            return;
                        }

                        // A new mirror is started only from status 0; any other status leaves this
                        // tap with no further action.
                        if (0 == mirror_status) {
                            if (deviceInfo != null) {
                                Log.e(TAG, "mirror_layout: isInputedPinCode=" + ClientConfig.isInputedPinCode + "; is_need_pincode=" + is_need_pincode);
                                // A PIN is asked for only when the device requires one and none
                                // has been accepted yet; the dialog's completion comes back
                                // through onInputCompletion, which calls startMirror.
                                if ((1 == is_need_pincode) && (0 == ClientConfig.isInputedPinCode)) {
                                    showPinCodeInputDialog();
                                } else {
                                    startMirror("mirror_layout");
                                }
                            }
                        }
                    }
                    break;
                case R.id.push_photo_layout:
                    // Tab index passed to MediaBrowserActivity as the "position" extra: 2 for
                    // photos, 1 for video and 0 for music in the cases below.
                    position = 2;

                    wifiSsid = TFFMobileApi.getInstance().getWifiSsid();
                    isDeviceExist = TFFMobileApi.getInstance().isDeviceExisted(devIp, wifiSsid, devName);

                    Log.e("play-stop", "onClickListener() push_photo_layout, wifiSsid=" + wifiSsid + "; isDeviceExist="
                            + isDeviceExist + "; devIp=" + devIp + "; devName=" + devName);

                    if (0 != isDeviceExist) {
                        showToast(R.string.dev_not_exist);
                    } else {
                        startMediaBrowserActivity(position);
                    }

                    break;
                case R.id.push_video_layout:
                    position = 1;

                    wifiSsid = TFFMobileApi.getInstance().getWifiSsid();
                    isDeviceExist = TFFMobileApi.getInstance().isDeviceExisted(devIp, wifiSsid, devName);

                    Log.e("play-stop", "onClickListener() push_video_layout, wifiSsid=" + wifiSsid + "; isDeviceExist="
                            + isDeviceExist + "; devIp=" + devIp + "; devName=" + devName);

                    if (0 != isDeviceExist) {
                        showToast(R.string.dev_not_exist);
                    } else {
                        startMediaBrowserActivity(position);
                    }
                    break;
                case R.id.push_music_layout:
                    position = 0;

                    wifiSsid = TFFMobileApi.getInstance().getWifiSsid();
                    isDeviceExist = TFFMobileApi.getInstance().isDeviceExisted(devIp, wifiSsid, devName);

                    Log.e("play-stop", "onClickListener() push_music_layout, wifiSsid=" + wifiSsid + "; isDeviceExist="
                            + isDeviceExist + "; devIp=" + devIp + "; devName=" + devName);

                    if (0 != isDeviceExist) {
                        showToast(R.string.dev_not_exist);
                    } else {
                        startMediaBrowserActivity(position);
                    }
                    break;

                case R.id.image_more_menu:
                    // menuPopupWindow is created in onCreate, so this tile works only after
                    // onCreate has finished.
                    menuPopupWindow.showPopupWindow(imgMore);
                    break;
                case R.id.btn_check_network:
                case R.id.set_wifi_textview:
                    // Both the check-network button and the Wi-Fi link open the system Wi-Fi
                    // settings screen by its action string.
                    Intent intent = new Intent("android.settings.WIFI_SETTINGS");
                    MainActivity.this.startActivity(intent);
                    break;
                case R.id.alert_window_set_btn:
                    requestAlertWindowPermission();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Receives messages routed by the base activity, both the app's own Constant codes posted via
     * HandlerManager and SDK codes from What; several SDK cases wake threads waiting on shared
     * lock objects before updating the UI.
     */
    @Override
    public void handleMessages(Message message, int what) {
        super.handleMessages(message, what);
        switch (what) {
            // Starts a visible scan: sets the busy flag, shows the scanning text and progress bar,
            // asks the SDK to scan with myHandler, and reads the results 3 s later; the text
            // comparison avoids a redundant setText.
            case Constant.MSG_REFRESH_DEVICE:
                isFindingDevice = true;
                CharSequence compareStr = finding_dev_textview.getText();
                boolean isTextEquals = compareStr.equals(getString(R.string.scaning_device));
                if (!isTextEquals) {
                    finding_dev_textview.setText(getString(R.string.scaning_device));
                }

                if (finding_dev_pro_bar.getVisibility() == View.GONE) {
                    Log.e(TAG, "MSG_REFRESH_DEVICE set finding_dev_pro_bar.setVisibility(View.VISIBLE)");
                    finding_dev_pro_bar.setVisibility(View.VISIBLE);
                }
                TFFMobileApi.getInstance().scanDevices(myHandler);
                HandlerManager.getInstance().sendEmptyMessageDelayed(Constant.MSG_READY_TO_REFRESH_DEVICE, 3000);
                break;
            // Loads whatever the scan found and only then releases the gesture lock set by
            // MSG_REFRESH_DEVICE.
            case Constant.MSG_READY_TO_REFRESH_DEVICE:
                getDevices("MSG_READY_TO_REFRESH_DEVICE");
                isFindingDevice = false;
                break;
            // Resume-time scan with the same 3 s result delay but without the busy flag or the
            // scanning UI.
            case Constant.MSG_REFRESH_DEVICE_ON_RESUME:
                TFFMobileApi.getInstance().scanDevices(myHandler);
                HandlerManager.getInstance().sendEmptyMessageDelayed(Constant.MSG_READY_TO_REFRESH_DEVICE, 3000);
                break;
            // Sets PlayLockObject's flag to 1 and notifies while holding its monitor, waking a
            // thread waiting on that object; the flag is written before notify so a woken waiter
            // that checks it sees 1.
            case What.START_MIRROR:
                synchronized (PlayLockObject.getInstance()) {
                    Log.e(TAG, TAG + " handleMessages() case What.START_MIRROR");
                    PlayLockObject.getInstance().setLockFlag(1);
                    PlayLockObject.getInstance().notify();
                }
                // Turns the ongoing notification to the mirroring state, making its switch icon a
                // stop control through mReceiver.
                createNotification(1, "START_MIRROR");

                Log.e(TAG, "What.START_MIRROR: isInputedPinCode=" + is_need_pincode);

                // Marks the PIN as accepted so later starts skip the dialog; PIN_CODE_INPUT_ERROR
                // sets it back to 0.
                if (1 == is_need_pincode) {
                    ClientConfig.isInputedPinCode = 1;
                }

                // Pauses this thread for 50 ms before rereading the status; the button switches to
                // the stop look only if the SDK reports 1 by then.
                SystemClock.sleep(50);

                int status = TFFMobileApi.getInstance().getMirrorStatus();

                Log.e(TAG, TAG + " handleMessages() case What.START_MIRROR status=" + status);

                if (1 == status) {
                    mirror_img.setImageResource(R.drawable.mirroring_btn_selector);
                    tv_start_mirror.setText(getString(R.string.stop_mirror));
                }

                if (pinCodeInputDialog != null) {
                    pinCodeInputDialog.dismiss();
                }

                pinCodeStr = "0";
                break;
            // Releases the SDK's media projection, wakes any waiter on StopLockObject the same way
            // START_MIRROR does with PlayLockObject, turns the notification off and, if the status
            // reads 0 after 50 ms, restores the start-mirror button.
            case What.STOP_MIRROR:
                TFFMobileApi.getInstance().stopMediaProjection();
                synchronized (StopLockObject.getInstance()) {
                    Log.e(TAG, TAG + " handleMessages() case What.STOP_MIRROR");
                    StopLockObject.getInstance().setLockFlag(1);
                    StopLockObject.getInstance().notify();
                }

                createNotification(0, "STOP_MIRROR");

                SystemClock.sleep(50);

                int status2 = TFFMobileApi.getInstance().getMirrorStatus();

                Log.e(TAG, TAG + " handleMessages() case What.STOP_MIRROR status2=" + status2);

                if (0 == status2) {
                    mirror_img.setImageResource(R.drawable.mirror_btn_selector);
                    tv_start_mirror.setText(getString(R.string.start_mirror));
                }
                break;

            case What.PIN_CODE_INPUT_ERROR:
                Log.e(TAG, "PIN_CODE_INPUT_ERROR");
                // "-1" is the PIN that onActivityResult sends when the stored code is "0000", so
                // that case skips the wrong-code toast while still reopening the dialog.
                if (!"-1".equals(ClientConfig.my_pin_code)) {
                    showToast(getString(R.string.code_error));
                }

                if (pinCodeInputDialog != null) {
                    pinCodeInputDialog.dismiss();
                    pinCodeInputDialog = null;
                }

                // The dialog reopens after 1 s through SHOW_PIN_INPUT_DIALOG_BY_ERROR, and the
                // accepted flag is cleared so the next start asks for the PIN again.
                HandlerManager.getInstance().sendEmptyMessageDelayed(Constant.SHOW_PIN_INPUT_DIALOG_BY_ERROR, 1000);
                ClientConfig.isInputedPinCode = 0;
                break;
            // Fires 2 s after onConnectDevice; opens ConnectedActivity with the connection fields
            // as extras, resets the notification to off and takes the adapter out of its
            // connecting state.
            case Constant.MSG_GO_TO_CONNECTED_LAYOUT:
                Intent intent = new Intent(MainActivity.this, ConnectedActivity.class);
                intent.putExtra("devIp", devIp);
                intent.putExtra("devName", devName);
                intent.putExtra("is_need_pincode", is_need_pincode);
                intent.putExtra("deviceInfo", deviceInfo);
                MainActivity.this.startActivity(intent);

                createNotification(0, "MSG_GO_TO_CONNECTED_LAYOUT");

                mDeviceListAdapter.setIsConnecting(false);
                mDeviceListAdapter.notifyDataSetChanged();
                break;
            case Constant.MSG_FIND_NEW_VERSION:
                // message.obj is expected as two fields joined by "@"; for "abc@xyz" the menu gets
                // the name "PL.abc.240.xyz.R" and the date "xyz", and a null object or one without
                // "@" leaves the menu unchanged.
                String temp_str = (String) message.obj;
                String ver_name = "";
                String ver_date = "";

                if (temp_str != null) {
                    String[] temp_str_split = temp_str.split("\\@");
                    if (temp_str_split != null && temp_str_split.length >= 2) {
                        ver_name = temp_str_split[0];
                        ver_date = temp_str_split[1];
                        Log.e(TAG, "MSG_FIND_NEW_VERSION,ver_name=" + ver_name + "; ver_date=" + ver_date);
                        ver_name = "PL." + ver_name + ".240." + ver_date + ".R";
                        menuPopupWindow.setNew_version_name(ver_name);
                        menuPopupWindow.setNew_version_date(ver_date);
                        menuPopupWindow.setHas_new_version_status(1);
                        menuPopupWindow.setTag_btn_status(1);
                        imgMore.setBackgroundResource(R.drawable.badge_menu_selector);
                    }
                }
                break;
            // No newer version: clears the version fields and turns the menu icon back from the
            // badge look to the plain one.
            case Constant.MSG_CHECK_UPDATE_IS_LATEST:
                imgMore.setBackgroundResource(R.drawable.menu_selector);
                menuPopupWindow.setNew_version_name("");
                menuPopupWindow.setNew_version_date("");
                menuPopupWindow.setHas_new_version_status(0);
                menuPopupWindow.setTag_btn_status(0);

                Log.e(TAG, "MSG_CHECK_UPDATE_IS_LATEST");
                break;
            // Handled like STOP_MIRROR but through TimeoutLockObject and without touching the
            // notification; also closes an open PIN dialog, whose field is kept.
            case What.REQUEST_TIMEOUT:
                TFFMobileApi.getInstance().stopMediaProjection();

                synchronized (TimeoutLockObject.getInstance()) {
                    Log.e(TAG, TAG + " handleMessages() case What.REQUEST_TIMEOUT");
                    TimeoutLockObject.getInstance().setLockFlag(1);
                    TimeoutLockObject.getInstance().notify();
                }

                SystemClock.sleep(50);

                int status1 = TFFMobileApi.getInstance().getMirrorStatus();

                Log.e(TAG, TAG + " handleMessages() case What.REQUEST_TIMEOUT status1=" + status1);

                if (status1 == 0) {
                    mirror_img.setImageResource(R.drawable.mirror_btn_selector);
                    tv_start_mirror.setText(getString(R.string.start_mirror));
                }

                if (pinCodeInputDialog != null) {
                    pinCodeInputDialog.dismiss();
                }
                break;
            case Constant.SHOW_PIN_INPUT_DIALOG_BY_ERROR:
                showPinCodeInputDialog();
                break;
            // The SDK's list is ready, so it is loaded 50 ms later through
            // MSG_READY_TO_REFRESH_DEVICE.
            case What.GET_DEVICE_LIST_OK:
                HandlerManager.getInstance().sendEmptyMessageDelayed(Constant.MSG_READY_TO_REFRESH_DEVICE, 50);
                break;
            // On a list timeout the current device is disconnected with type 1, the SDK's selected
            // IP is cleared and the list is reloaded.
            case What.GET_DEVICE_LIST_TIMEOUT_BY_THREAD:
                disconnect(devIp, 1);
                TFFMobileApi.getInstance().setCurrentSelectedIp(null);
                HandlerManager.getInstance().sendEmptyMessageDelayed(Constant.MSG_READY_TO_REFRESH_DEVICE, 50);
                break;
            case Constant.MSG_CONNECTING_DEVICE:
                showToast(R.string.connecting_device);
                break;
            default:
                break;
        }
    }

    /**
     * 当设备wifi状态发生变化时，会调用此方法
     *
     * @param isWifiConnected 当前wifi是否已连接
     */
    @Override
    public void networkChanged(boolean isWifiConnected) {
        super.networkChanged(isWifiConnected);
        Log.e(TAG, "networkChanged() isWifiConnected=" + isWifiConnected);
        // On Wi-Fi up the list panel returns, and 1 s later mHandler's
        // MSG_SEND_BROADCAST_WHEN_WIFI_CONNECTED refreshes SDK data and scans.
        if (isWifiConnected) {
            if (finding_dev_textview != null) {
                finding_dev_textview.setText(getString(R.string.pull_to_refresh));
            }
            textview_select_device.setVisibility(View.VISIBLE);
            device_listview.setVisibility(View.VISIBLE);
            wifi_closed_layout_root.setVisibility(View.GONE);

            mHandler.sendEmptyMessageDelayed(Constant.MSG_SEND_BROADCAST_WHEN_WIFI_CONNECTED, 1000);

            // The update check runs on its own thread and is given myHandler, the handler obtained
            // in initHandler.
            new Thread() {
                public void run() {
                    LangGuoHttpFactory.getInstance().checkUpdate(myHandler);
                }
            }.start();
        } else {
            // On Wi-Fi loss the screen shows only the Wi-Fi-off panel and all connection state is
            // dropped: ClientConfig disconnect, null device fields, cleared SDK selection and an
            // emptied list.
            if (finding_dev_textview != null) {
                finding_dev_textview.setText("");
            }
            textview_select_device.setVisibility(View.GONE);
            no_device_layout_root.setVisibility(View.GONE);
            device_listview.setVisibility(View.GONE);

            wifi_closed_layout_root.setVisibility(View.VISIBLE);

            ClientConfig.disconnect(devIp, 0);

            connected_layout.setVisibility(View.GONE);
            is_need_pincode = 0;

            devName = null;
            devIp = null;
            TFFMobileApi.getInstance().setCurrentSelectedIp(null);
            TFFMobileApi.getInstance().updateDataWhenWifiDisconnected();

            list.clear();
            mDeviceListAdapter.notifyDataSetChanged();

            int status = TFFMobileApi.getInstance().getMirrorStatus();

            // Status 1 stops the mirror and any value above 1 stops movie playback; 0 needs
            // nothing.
            if (1 == status) {
                TFFMobileApi.getInstance().stopTffMirror();
            } else if (1 < status) {
                TFFMobileApi.getInstance().stopTffMovie();
            }
        }
    }

    /**
     * Copies the SDK's current device collection into list and schedules the progress bar to
     * close: after 2 s when nothing was found (the list is cleared) and after 1 s otherwise.
     * whoCall only names the caller.
     */
    private void getDevices(String whoCall) {
        Collection<DeviceInfo> devices = TFFMobileApi.getInstance().getDevices();
        if (devices == null || devices.size() < 1) {
            mHandler.sendEmptyMessageDelayed(Constant.MSG_DISMISS_FIND_DEV_PROGRESS_BAR, 2000);
            list.clear();
            mDeviceListAdapter.notifyDataSetChanged();
            Log.e(TAG, "MainActivity getDevices() failed, devices == null || devices.size() < 1");
        } else {
            mHandler.sendEmptyMessageDelayed(Constant.MSG_DISMISS_FIND_DEV_PROGRESS_BAR, 1000);
            int listSize = list.size();
            int devicesSize = devices.size();

            Log.e(TAG, "getDevices() listSize=" + listSize + "; devicesSize=" + devicesSize);

            if (listSize == devicesSize) {
                boolean isBreak = false;
                for (DeviceInfo info : devices) {
                    if (!list.contains(info)) {
                        isBreak = true;
                        break;
                    }
                }
            }
            device_listview.setVisibility(View.VISIBLE);
            // Replaced in place and passed back to the adapter, so the adapter and this activity
            // keep sharing one list object.
            list.clear();
            list.addAll(devices);
            mDeviceListAdapter.setData(list);
            mDeviceListAdapter.notifyDataSetChanged();
            // The "no device" panel, shown by MSG_SEND_BROADCAST_WHEN_WIFI_CONNECTED, is hidden
            // once at least one device is listed.
            if (no_device_layout_root.getVisibility() == View.VISIBLE) {
                no_device_layout_root.setVisibility(View.GONE);
            }
        }
    }

    private void connect(String ip) {
        TFFMobileApi.getInstance().connect(ip);
    }

    private void disconnect(String ip, int type) {
        TFFMobileApi.getInstance().disconnect(ip, type);
    }

    /**
     * Debounced mirror start: calls less than or equal to 1200 ms apart only show a toast, and
     * preClickTime moves on each call, so taps at 5000, 5900 and 6900 ms are all rejected after
     * the first. Otherwise it stops movie playback (status above 1) and, with overlay permission,
     * asks for screen-capture consent whose answer arrives in onActivityResult.
     */
    private void startMirror(String who) {
        Log.e(TAG, "startMirror() who=" + who);

        long tempClickTime = System.currentTimeMillis();

        int status = TFFMobileApi.getInstance().getMirrorStatus();

        // Stored in the field, so onResume's vivo branch later sees this result.
        overlayPermission = CommonUtil.checkHasCanDrawOverlaysPermission();

        if ((tempClickTime - preClickTime) <= 1200) {
            preClickTime = tempClickTime;
            CommonUtil.showToast(MainActivity.this, R.string.click_too_fast);
        } else {
            preClickTime = tempClickTime;

            if (status > 1) {

                Log.e("play-stop", "startMirror() before call stopTffMovie()");

                TFFMobileApi.getInstance().stopTffMovie();

                Log.e("play-stop", "startMirror() after call stopTffMovie()");
            }

            if (overlayPermission == 0) {
                mediaProjectionManager = (MediaProjectionManager) MainActivity.this
                        .getSystemService(Context.MEDIA_PROJECTION_SERVICE);
                Intent intent = mediaProjectionManager.createScreenCaptureIntent();
                // The consent result comes back with REQUEST_MEDIA_PROJECTION_PERMISSIONS_CODE and
                // starts the SDK mirror in onActivityResult.
                startActivityForResult(intent, Constant.REQUEST_MEDIA_PROJECTION_PERMISSIONS_CODE);
            } else {
                requestAlertWindowPermission();
                Toast.makeText(MainActivity.this, R.string.haveno_float_permission, Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Log.e(TAG, "onActivityResult() requestCode=" + requestCode + ", resultCode=" + resultCode
                + ", data=" + data);

        if (requestCode == Constant.REQUEST_MEDIA_PROJECTION_PERMISSIONS_CODE) {
            if (resultCode == Activity.RESULT_OK) {

                TFFMobileApi.getInstance().setProjectionResultData(data);

                mediaProjection = mediaProjectionManager.getMediaProjection(resultCode, data);

                // Nothing starts when the projection could not be built or no device is selected,
                // for example after a disconnect while the consent screen was open.
                if (mediaProjection == null || devIp == null) {
                    return;
                }

                int pinCode;
                // When a PIN is required but not yet accepted, the stored code "0000" is sent as
                // -1 and any other code as its number; once accepted the stored code is parsed
                // directly, so "0000" then gives 0. my_pin_code must hold a decimal integer here,
                // or parseInt throws NumberFormatException.
                if (ClientConfig.isInputedPinCode == 0 && (1 == is_need_pincode)) {
                    String tempPinCodeStr;
                    if ("0000".equals(ClientConfig.my_pin_code)) {
                        tempPinCodeStr = "-1";
                    } else {
                        tempPinCodeStr = ClientConfig.my_pin_code;
                    }
                    pinCode = Integer.parseInt(tempPinCodeStr);
                } else {
                    pinCode = Integer.parseInt(ClientConfig.my_pin_code);
                }

                Log.e(TAG, "onActivityResult() before call startTffMirror()");
                TFFMobileApi.getInstance().startTffMirror(devIp, mediaProjection, pinCode);
                Log.e(TAG, "onActivityResult() after call startTffMirror()");
            }
        } else if ((Constant.REQUEST_OVERLAY_PERMISSION_CODE == requestCode)) {
            // Checks once on return; if not yet granted it checks again after 500 ms (0 ms when
            // already granted) on a handler bound to the calling thread, then either asks for
            // capture consent or posts DIALOG_HAS_NO_FLOAT_PERMISSION.
            overlayPermission = CommonUtil.checkHasCanDrawOverlaysPermission();
            Log.e(TAG, "before f_permission=" + overlayPermission);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    overlayPermission = CommonUtil.checkHasCanDrawOverlaysPermission();
                    Log.e(TAG, "after f_permission=" + overlayPermission);
                    if (overlayPermission == 0) {
                        mediaProjectionManager = (MediaProjectionManager) MainActivity.this
                                .getSystemService(Context.MEDIA_PROJECTION_SERVICE);
                        Intent intent = mediaProjectionManager.createScreenCaptureIntent();
                        startActivityForResult(intent, Constant.REQUEST_MEDIA_PROJECTION_PERMISSIONS_CODE);
                    } else {
                        HandlerManager.getInstance().sendEmptyMessage(Constant.DIALOG_HAS_NO_FLOAT_PERMISSION);
                    }
                }
            }, (overlayPermission != 0 ? 500 : 0));
        }
    }

    /**
     * Opens the screen where the user can grant the overlay permission: the app-details settings
     * page when ro.product.brand contains "meizu" in any letter case, the system
     * overlay-permission page otherwise; both use REQUEST_OVERLAY_PERMISSION_CODE so the return
     * lands in onActivityResult.
     */
    public void requestAlertWindowPermission() {
        boolean isMeizuPhone = false;

        String prop = CommonUtil.getSystemProperty("ro.product.brand");
        if (prop != null && prop.toLowerCase().contains("meizu")) {
            isMeizuPhone = true;
        }

        Log.e(TAG, "requestAlertWindowPermission() prop=" + prop + "; isMeizuPhone=" + isMeizuPhone);

        if (isMeizuPhone) {
            Uri packageURI = Uri.parse("package:" + getPackageName());
            Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS", packageURI);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivityForResult(intent, Constant.REQUEST_OVERLAY_PERMISSION_CODE);
        } else {
            Intent intent = new Intent("android.settings.action.MANAGE_OVERLAY_PERMISSION");
            intent.setData(Uri.parse("package:" + getPackageName()));
            startActivityForResult(intent, Constant.REQUEST_OVERLAY_PERMISSION_CODE);
        }
    }

    @Override
    public void onConnectDevice(DeviceInfo deviceInfo) {
        // Starts the SDK connection to the row's IP before the device fields are stored, then
        // records the device, tells the SDK the selected IP and refreshes its data.
        connect(deviceInfo.ip);
        this.deviceInfo = deviceInfo;
        devName = deviceInfo.devname;
        devIp = deviceInfo.ip;
        is_need_pincode = deviceInfo.isUsePinCode;

        Log.e(TAG, "onConnectDevice() isInputedPinCode this.deviceInfo=" + this.deviceInfo.toString());

        TFFMobileApi.getInstance().setCurrentSelectedIp(devIp);

        TFFMobileApi.getInstance().updateDataWhenWifiConnected(this);

        // The ConnectedActivity switch is delayed 2 s; a disconnect within that time still leads
        // to MSG_GO_TO_CONNECTED_LAYOUT, carrying whatever device fields remain.
        HandlerManager.getInstance().sendEmptyMessageDelayed(Constant.MSG_GO_TO_CONNECTED_LAYOUT, 2000);
    }

    @Override
    public void onInputCompletion(String pinCode) {
        int permission = CommonUtil.checkHasCanDrawOverlaysPermission();
        if (permission != 0) {
            showToast(R.string.no_alert_permission_tip);
            if (alert_window_layout_root != null) {
                alert_window_layout_root.setVisibility(View.VISIBLE);
            }

            if (pinCodeInputDialog != null) {
                pinCodeInputDialog.dismiss();
                pinCodeInputDialog = null;
            }
        } else {
            Log.e(TAG, "onInputCompletion()");
            pinCodeStr = pinCode;
            startMirror("onInputCompletion");
        }
    }

    /**
     * Stops screen mirroring (status 1 only) before opening the media browser, passing the tab
     * index and the connection fields as extras.
     */
    private void startMediaBrowserActivity(int position) {

        int status = TFFMobileApi.getInstance().getMirrorStatus();

        if (1 == status) {
            TFFMobileApi.getInstance().stopTffMirror();
        }

        Intent it = new Intent(this, MediaBrowserActivity.class);
        it.putExtra("position", position);
        it.putExtra("dev_name", devName);
        it.putExtra("dev_ip", devIp);
        it.putExtra("is_need_pincode", is_need_pincode);
        MainActivity.this.startActivity(it);
    }

    /**
     * Builds the ongoing notification from a custom layout: status 1 shows the on switch and
     * mirroring text, any other value the off switch. It always uses id 100, so each call replaces
     * the previous one and onDestroy can cancel it.
     */
    private void createNotification(int status, String who) {
        Log.e(TAG, "createNotification() status=" + status + "; who=" + who);
        RemoteViews mRemoteViews = new RemoteViews(getPackageName(), R.layout.notification_layout);
        mRemoteViews.setTextViewText(R.id.notify_mirror_status, getString(R.string.notify_unmirror));
        mRemoteViews.setTextViewText(R.id.notify_dev_name, devName);
        if (status == 1) {
            mRemoteViews.setImageViewResource(R.id.iv_switch, R.mipmap.switch_on);
            mRemoteViews.setTextViewText(R.id.notify_mirror_status, getString(R.string.notify_mirroring));
        } else {
            mRemoteViews.setImageViewResource(R.id.iv_switch, R.mipmap.switch_off);
            mRemoteViews.setTextViewText(R.id.notify_mirror_status, getString(R.string.notify_unmirror));
        }
        Intent intent = new Intent();
        intent.setAction("com.torsavel.sdk.action.NOTIFICATION_SWITCH_ON_OFF");
        intent.putExtra("switch", 1);
        // Request code 1 with FLAG_UPDATE_CURRENT reuses one broadcast PendingIntent across calls;
        // tapping the switch sends the action that mReceiver handles.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        mRemoteViews.setOnClickPendingIntent(R.id.iv_switch, pendingIntent);

        // Ongoing with maximum priority, so the user cannot swipe it away; only the cancel in
        // onDestroy removes it.
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this);

        mBuilder.setContent(mRemoteViews);
        mBuilder.setSmallIcon(R.mipmap.ic_launcher);
        mBuilder.setOngoing(true);
        mBuilder.setTicker("");
        mBuilder.setPriority(NotificationCompat.PRIORITY_MAX);
        mBuilder.setWhen(System.currentTimeMillis());

        if (mNotificationManager == null) {
            mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        }
        mNotificationManager.notify(100, mBuilder.build());
    }

    /**
     * Assigned in onServiceConnected once the bind posted from onCreate completes; null before
     * that.
     */
    private MyService mService;


    /**
     * Registered in onCreate for two actions. The notification toggle runs the same checks as the
     * mirror tile (device present, overlay granted), then stops a running mirror or starts one,
     * unlike the tile treating every status other than 1 as startable, so movie playback is
     * stopped inside startMirror. The finish action closes the activity.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            Log.e("notification", "received action=" + action);

            if ("com.torsavel.sdk.action.NOTIFICATION_SWITCH_ON_OFF".equals(action)) {
                int permission = CommonUtil.checkHasCanDrawOverlaysPermission();
                int status = TFFMobileApi.getInstance().getMirrorStatus();

                Log.e("notification", "received NOTIFICATION_ACTION, status=" + status + "; permission=" + permission);

                String wifiSsid = TFFMobileApi.getInstance().getWifiSsid();
                int isDeviceExist = TFFMobileApi.getInstance().isDeviceExisted(devIp, wifiSsid, devName);

                Log.e("play-stop", "mReceiver, wifiSsid=" + wifiSsid + "; isDeviceExist="
                        + isDeviceExist + "; devIp=" + devIp + "; devName=" + devName);

                if (0 != isDeviceExist) {
                    showToast(R.string.dev_not_exist);
                } else if (permission != 0) {
                    showToast(R.string.no_alert_permission_tip);
                    if (alert_window_layout_root != null) {
                        alert_window_layout_root.setVisibility(View.VISIBLE);
                    }

                    if (pinCodeInputDialog != null) {
                        pinCodeInputDialog.dismiss();
                        pinCodeInputDialog = null;
                    }
                } else {
                    if (1 == status) {
                        TFFMobileApi.getInstance().stopTffMirror();
                    } else {
                        if (deviceInfo != null) {
                            Log.e(TAG, "mReceiver: isInputedPinCode=" + ClientConfig.isInputedPinCode);
                            if ((1 == is_need_pincode) && (0 == ClientConfig.isInputedPinCode)) {
                                showPinCodeInputDialog();
                            } else {
                                startMirror("NOTIFICATION_ACTION");
                            }
                        }
                    }
                }
            } else if ("com.quatetor.testtffmobilesdk.FINISH_MAINACTIVITY".equals(action)){
                MainActivity.this.finish();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.e(TAG, "onCreate() enter." + "getIntent().getFlags()=" + getIntent().getFlags() + "; intent=" + getIntent());
        // The keep-screen-on flag is added before the content view is set.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        initView();
        // On API 23 and later, a missing read-external-storage permission opens SplashActivity on
        // top of this one.
        if (Build.VERSION.SDK_INT >= 23) {
            if (CommonUtil.checkReadExternalPermission(this) != 0) {
                startActivity(new Intent(this, SplashActivity.class));
            }
        }

        mFilter = new IntentFilter();
        mFilter.addAction("com.torsavel.sdk.action.NOTIFICATION_SWITCH_ON_OFF");
        mFilter.addAction("com.quatetor.testtffmobilesdk.FINISH_MAINACTIVITY");
        // Paired with unregisterReceiver in onDestroy; this activity owns the registration for its
        // whole life.
        registerReceiver(mReceiver, mFilter);

        menuPopupWindow = new MyPopupWindow(this);

        // The service bind and the temporary popup run from mHandler 500 ms and 50 ms later, after
        // onCreate has returned.
        mHandler.sendEmptyMessageDelayed(Constant.MSG_BIND_LOCAL_SERVICE, 500);

        tempPopupWindow = new TempPopupWindow(this);
        mHandler.sendEmptyMessageDelayed(Constant.MSG_DELAY_SHOW_POP_WINDOW, 50);

        // Static back-reference used by other parts of the app; onDestroy sets it to null before
        // teardown.
        ClientConfig.mMainActivity = this;
        Log.e(TAG, "onCreate() exit");
    }

    @Override
    protected void onNewIntent(Intent intent) {
        Log.e(TAG, "onNewIntent() enter. intent=" + intent);
        super.onNewIntent(intent);
        Log.e(TAG, "onNewIntent() exit");
    }

    @Override
    protected void onRestart() {
        Log.e(TAG, "onRestart() enter");
        super.onRestart();
        Log.e(TAG, "onRestart() exit");
    }

    @Override
    protected void onStop() {
        Log.e(TAG, "onStop() enter.");
        super.onStop();
        // Dismisses the menu popup if it is still showing while the activity stops.
        if (menuPopupWindow != null && menuPopupWindow.isShowing()) {
            menuPopupWindow.dismiss();
        }
        Log.e(TAG, "onStop() exit");
    }

    @Override
    protected void onStart() {
        Log.e(TAG, "onStart() enter");
        super.onStart();
        Log.e(TAG, "onStart() exit");
    }

    @Override
    protected void onDestroy() {
        Log.e(TAG, "onDestroy() enter.");
        super.onDestroy();
        ClientConfig.mMainActivity = null;
        int status = TFFMobileApi.getInstance().getMirrorStatus();

        if (1 == status) {
            TFFMobileApi.getInstance().stopTffMirror();
        }
        if (mNotificationManager != null) {
            mNotificationManager.cancel(100);
        }

        unregisterReceiver(mReceiver);

        disconnect(devIp, 0);

        unbindService(connection);

        ClientConfig.audioBeanList.clear();

        ClientConfig.videoBeanList.clear();

        ClientConfig.photoBeanList.clear();

        is_need_pincode = 0;

        TFFMobileApi.getInstance().stopTffMobileService(this);

        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);

        manager.killBackgroundProcesses(getPackageName());

        Log.e(TAG, "onDestroy() exit. before call System.exit(0)");

        // System.exit(0) ends the whole process, so static state such as ClientConfig and the SDK
        // singletons does not carry over into the next launch.
        System.exit(0);

        Log.e(TAG, "onDestroy() exit");
    }

    @Override
    protected void onPause() {
        Log.e(TAG, "onPause() enter.");
        super.onPause();
        Log.e(TAG, "onPause() exit.");
    }

    @Override
    public void initHandler() {
        myHandler = getHandler();
    }

    @Override
    protected void onResume() {
        Log.e(TAG, "onResume() enter.");
        super.onResume();
        int mirror_status = TFFMobileApi.getInstance().getMirrorStatus();

        int permission = CommonUtil.checkHasCanDrawOverlaysPermission();

        if (1 == mirror_status) {
            mirror_img.setImageResource(R.drawable.mirroring_btn_selector);
            tv_start_mirror.setText(getString(R.string.stop_mirror));
        } else {
            mirror_img.setImageResource(R.drawable.mirror_btn_selector);
            tv_start_mirror.setText(getString(R.string.start_mirror));
        }

        if (pinCodeInputDialog != null) {
            pinCodeInputDialog.dismiss();
            pinCodeInputDialog = null;
        }

        Log.e(TAG, "onResume() info, connected_layout=" + connected_layout
                + "; is_connected_layout_visible=" + connected_layout.getVisibility() + "; permission=" + permission
                + "; alert_window_layout_root=" + alert_window_layout_root + "; f_permission=" + overlayPermission);

        if (connected_layout != null && connected_layout.getVisibility() == View.VISIBLE) {
            String prop = CommonUtil.getSystemProperty("ro.product.brand");
            // vivo-branded devices are judged by the stored overlayPermission from the last start
            // attempt; other brands use the fresh check made above.
            if (prop != null && prop.toLowerCase().contains("vivo")) {
                if (overlayPermission != 0) {
                    if (alert_window_layout_root != null) {
                        alert_window_layout_root.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (alert_window_layout_root != null) {
                        alert_window_layout_root.setVisibility(View.GONE);
                    }
                }
            } else {
                if (permission != 0) {
                    if (alert_window_layout_root != null) {
                        alert_window_layout_root.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (alert_window_layout_root != null) {
                        alert_window_layout_root.setVisibility(View.GONE);
                    }
                }
            }
        } else {
            if (alert_window_layout_root != null) {
                alert_window_layout_root.setVisibility(View.GONE);
            }
        }

        HandlerManager.getInstance().sendEmptyMessage(Constant.MSG_REFRESH_DEVICE_ON_RESUME);
        Log.e(TAG, "onResume() exit.");
    }

    @Override
    public void onBackPressed() {
        if (BACKKEY_FLAG) {
            finish();
        } else {
            showToast(getString(R.string.exit_tip));
            BACKKEY_FLAG = true;
            if (null != myHandler) {
                Runnable backRunable = new Runnable() {
                    @Override
                    public void run() {
                        BACKKEY_FLAG = false;
                    }
                };
                myHandler.postDelayed(backRunable, BACKKEY_TIME);
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Activity-local handler for internal delayed steps, separate from HandlerManager; created
     * with the no-argument constructor, so it runs on the thread that builds the activity.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            int what = msg.what;
            switch (what) {
                case Constant.MSG_BIND_LOCAL_SERVICE:
                    Intent intent = new Intent(MainActivity.this, MyService.class);
                    bindService(intent, connection, BIND_AUTO_CREATE);
                    break;
                // Ends the scan display: puts back the pull-to-refresh text and hides the progress
                // bar; getDevices posts this 1 or 2 s after loading.
                case Constant.MSG_DISMISS_FIND_DEV_PROGRESS_BAR:
                    CharSequence compareStr = finding_dev_textview.getText();
                    boolean isTextEquals = compareStr.equals(getString(R.string.pull_to_refresh));
                    if (!isTextEquals) {
                        finding_dev_textview.setText(getString(R.string.pull_to_refresh));
                    }
                    if (finding_dev_pro_bar.getVisibility() == View.VISIBLE) {
                        finding_dev_pro_bar.setVisibility(View.GONE);
                    }
                    break;
                case Constant.MSG_SHOW_PIN_INPUT_DIALOG_BY_GRANTED_PERMISSION:
                    showPinCodeInputDialog();
                    break;
                case Constant.MSG_CONNECT_DEVICE:
                    ClientConfig.connect(devIp);
                    break;
                // Runs 1 s after Wi-Fi connects: refreshes SDK data, starts a scan, shows the "no
                // device" panel and, after a 50 ms pause on this thread, loads the devices, which
                // hides that panel again if any were found.
                case Constant.MSG_SEND_BROADCAST_WHEN_WIFI_CONNECTED:
                    Log.e(TAG, "mHandler case MSG_SEND_BROADCAST_WHEN_WIFI_CONNECTED");
                    TFFMobileApi.getInstance().updateDataWhenWifiConnected(MainActivity.this);
                    TFFMobileApi.getInstance().scanDevices(myHandler);
                    no_device_layout_root.setVisibility(View.VISIBLE);
                    SystemClock.sleep(50);
                    getDevices("MSG_SEND_BROADCAST_WHEN_WIFI_CONNECTED");
                    break;
                case Constant.MSG_DELAY_SHOW_POP_WINDOW:
                    tempPopupWindow.showPopupWindow(imgMore);
                    // Dismissal is queued with zero delay, so it runs in the next message after
                    // the popup is shown.
                    sendEmptyMessageDelayed(Constant.MSG_DELAY_DISMISS_POP_WINDOW, 0);
                    break;
                case Constant.MSG_DELAY_DISMISS_POP_WINDOW:
                    tempPopupWindow.dismiss();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Keeps at most one PIN dialog: any existing one is dismissed before a new one is shown, the
     * keyboard opened and this activity registered for its completion.
     */
    private void showPinCodeInputDialog() {
        if (pinCodeInputDialog != null) {
            pinCodeInputDialog.dismiss();
            pinCodeInputDialog = null;
        }
        pinCodeInputDialog = new PinCodeInputDialog(this);
        pinCodeInputDialog.show();
        pinCodeInputDialog.openSoftInput();
        pinCodeInputDialog.setListener(this);
    }

    /**
     * Keeps the MyService instance from its local binder; on an unexpected disconnect mService is
     * left unchanged.
     */
    private ServiceConnection connection = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            MyService.LocalBinder binder = (MyService.LocalBinder) service;
            mService = binder.getService();
        }
    };
}
