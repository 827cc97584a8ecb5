/*
 * Drives the screen shown after the phone connects to a receiving device: it starts and stops
 * screen mirroring, opens media browsing for audio, video or photos, and tears the connection down
 * on disconnect, device removal or exit. Button taps, the notification's switch button and
 * messages arriving in handleMessages all read the shared TFFMobileApi singleton's mirror status
 * and device-existence check, then follow one order: device present, overlay permission granted,
 * stop an active mirror, otherwise start one. Starting runs through an optional PIN dialog,
 * startMirror, the system screen-capture consent in onActivityResult and finally startTffMirror.
 * The START_MIRROR, STOP_MIRROR and REQUEST_TIMEOUT messages then update the button, the ongoing
 * notification and the waiting lock objects. PIN state is shared through ClientConfig.my_pin_code
 * and ClientConfig.isInputedPinCode.
 */
package com.quatetor.testtffmobilesdk.activity;

import android.app.ActivityManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.support.v4.widget.NestedScrollView;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.RemoteViews;
import android.widget.TextView;
import android.widget.Toast;

import com.quatetor.testtffmobilesdk.R;
import com.quatetor.testtffmobilesdk.common.ClientConfig;
import com.quatetor.testtffmobilesdk.common.Constant;
import com.quatetor.testtffmobilesdk.component.MyPopupWindow;
import com.quatetor.testtffmobilesdk.dialog.PinCodeInputDialog;
import com.quatetor.testtffmobilesdk.utils.CommonUtil;
import com.torsavel.mobile.base.HandlerManager;
import com.torsavel.mobile.bean.DeviceInfo;
import com.torsavel.mobile.common.PlayLockObject;
import com.torsavel.mobile.common.StopLockObject;
import com.torsavel.mobile.common.TimeoutLockObject;
import com.torsavel.mobile.common.What;
import com.torsavel.mobile.sdk.TFFMobileApi;

import java.security.SecureRandom;

/**
 * Implements InputCompleteListener so the PIN dialog hands the entered code back through
 * onInputCompletion.
 */
public class ConnectedActivity extends com.torsavel.mobile.base.BaseActivity
        implements PinCodeInputDialog.InputCompleteListener {
    private static final String TAG = ConnectedActivity.class.getSimpleName();
    private RelativeLayout push_music_layout, push_video_layout, push_photo_layout,
            mirror_layout, alert_window_layout_root;
    private NestedScrollView connected_layout;
    private Button alert_window_set_btn;
    /**
     * Taken from the base activity in initHandler and used here only to schedule the back-key flag
     * reset in onBackPressed.
     */
    private Handler myHandler = null;
    /**
     * Address of the connected device read from the launching intent; it is passed to every
     * existence check, disconnect and startTffMirror, and is set to null only right before
     * finish().
     */
    private String devIp = null;
    private String devName = null;
    private int is_need_pincode = 0;//0-not need, 1-need
    private TextView connected_dev_name_text, connected_dev_ip_text, tv_start_mirror;
    private ImageView iv_disconnect, mirror_img, imgMore;
    private NotificationManager mNotificationManager;
    private IntentFilter mFilter;
    /**
     * Read from the intent; the mirror tap and the notification receiver start mirroring only
     * while it is non-null.
     */
    private DeviceInfo deviceInfo = null;
    private PinCodeInputDialog pinCodeInputDialog;
    /**
     * Last result of checkHasCanDrawOverlaysPermission; 0 is treated as permission granted and any
     * other value as missing.
     */
    private int overlayPermission = 0; //悬浮窗权限
    /**
     * Time of the last startMirror call, whether accepted or refused, used for its 1200 ms
     * throttle.
     */
    private long preClickTime = 0L;
    /**
     * Per-button tap times; the mirror tap time also gates the disconnect button.
     */
    private long mirrorLayoutClickTime = 0L, disconnectClickTime = 0L, photoLayoutClickTime = 0L,
            videoLayoutClickTime = 0L, musicLayoutClickTime = 0L;
    /**
     * True for BACKKEY_TIME (3000 ms) after a first back press; a second press inside that window
     * exits the whole process.
     */
    private boolean BACKKEY_FLAG;
    private final int BACKKEY_TIME = 3000;
    private MyPopupWindow menuPopupWindow;
    private MediaProjectionManager mediaProjectionManager;
    /**
     * Projection granted by the user in onActivityResult and handed to startTffMirror.
     */
    public MediaProjection mediaProjection;
    /**
     * Random hex value unique to this activity instance; it travels in the notification's
     * PendingIntent, and mReceiver acts only on broadcasts that carry it back.
     */
    private final String notificationToken = Long.toHexString(new SecureRandom().nextLong());

    @Override
    public void initHandler() {
        myHandler = getHandler();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_connected);
        mFilter = new IntentFilter();
        mFilter.addAction("com.torsavel.sdk.action.NOTIFICATION_SWITCH_ON_OFF");
        // The receiver for the notification switch action is registered here and unregistered in
        // onDestroy or in the exit path of onBackPressed.
        registerReceiver(mReceiver, mFilter);
        // Intent values must be read before initView, which writes devName and devIp into the
        // header text views.
        initIntentValue();
        initView();
    }

    @Override
    protected void onStop() {
        Log.e(TAG, "onStop() enter.");
        super.onStop();
        // Closes the menu popup so it is not left open while the screen is hidden.
        if (menuPopupWindow != null && menuPopupWindow.isShowing()) {
            menuPopupWindow.dismiss();
        }
        Log.e(TAG, "onStop() exit");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        is_need_pincode = 0;
        // An active mirror (status 1) is stopped and the connection dropped, then notification
        // 100, the id createNotification posts with, is removed.
        int status = TFFMobileApi.getInstance().getMirrorStatus();
        if (1 == status) {
            TFFMobileApi.getInstance().stopTffMirror();
        }
        ClientConfig.disconnect(devIp, 0);
        if (mNotificationManager != null) {
            mNotificationManager.cancel(100);
        }
        unregisterReceiver(mReceiver);
    }

    @Override
    protected void onPause() {
        Log.e(TAG, "onPause() enter.");
        super.onPause();
        Log.e(TAG, "onPause() exit.");
    }

    @Override
    protected void onResume() {
        Log.e(TAG, "onResume() enter.");
        super.onResume();
        // The button image is taken from the current status each time the screen returns, because
        // the status can change while it is hidden, for example through the notification switch
        // handled by mReceiver.
        int mirror_status = TFFMobileApi.getInstance().getMirrorStatus();
        int permission = CommonUtil.checkHasCanDrawOverlaysPermission();
        if (1 == mirror_status) {
            mirror_img.setImageResource(R.drawable.mirroring_btn_selector);
        } else {
            mirror_img.setImageResource(R.drawable.mirror_btn_selector);
        }
        // Any open PIN dialog is dropped on resume, so a stale prompt is not shown after returning
        // from another screen.
        if (pinCodeInputDialog != null) {
            pinCodeInputDialog.dismiss();
            pinCodeInputDialog = null;
        }
        Log.e(TAG, "onResume() info, connected_layout=" + connected_layout
                + "; is_connected_layout_visible=" + connected_layout.getVisibility()
                + "; permission=" + permission + "; alert_window_layout_root="
                + alert_window_layout_root);
        // The overlay-permission banner shows only while the connected layout is visible and the
        // permission check is non-zero; after the user grants the permission in settings and comes
        // back, the check returns 0 and the banner is hidden.
        if (connected_layout != null && connected_layout.getVisibility() == View.VISIBLE
                && permission != 0
                && alert_window_layout_root != null) {
            alert_window_layout_root.setVisibility(View.VISIBLE);
        } else if (alert_window_layout_root != null) {
            alert_window_layout_root.setVisibility(View.GONE);
        }
        Log.e(TAG, "onResume() exit.");
    }

    private void initView() {
        // Created before any click can reach image_more_menu; handleMessages later fills it with
        // version info.
        menuPopupWindow = new MyPopupWindow(this);
        connected_layout = (NestedScrollView) findViewById(R.id.connected_layout);
        iv_disconnect = (ImageView) findViewById(R.id.iv_disconnect);
        mirror_layout = (RelativeLayout) findViewById(R.id.mirror_layout);
        push_photo_layout = (RelativeLayout) findViewById(R.id.push_photo_layout);
        push_video_layout = (RelativeLayout) findViewById(R.id.push_video_layout);
        push_music_layout = (RelativeLayout) findViewById(R.id.push_music_layout);
        mirror_img = (ImageView) findViewById(R.id.mirror_img);
        connected_dev_name_text = (TextView) findViewById(R.id.connected_dev_name_text);
        connected_dev_ip_text = (TextView) findViewById(R.id.connected_dev_ip_text);
        tv_start_mirror = (TextView) findViewById(R.id.tv_start_mirror);
        alert_window_layout_root = (RelativeLayout) findViewById(R.id.alert_window_layout_root);
        alert_window_set_btn = (Button) findViewById(R.id.alert_window_set_btn);
        imgMore = (ImageView) findViewById(R.id.image_more_menu);
        imgMore.setOnClickListener(onClickListener);
        iv_disconnect.setOnClickListener(onClickListener);
        mirror_layout.setOnClickListener(onClickListener);
        push_photo_layout.setOnClickListener(onClickListener);
        push_video_layout.setOnClickListener(onClickListener);
        push_music_layout.setOnClickListener(onClickListener);
        alert_window_set_btn.setOnClickListener(onClickListener);
        // Header text comes straight from the intent extras, so a missing extra leaves the view
        // empty.
        connected_dev_name_text.setText(devName);
        connected_dev_ip_text.setText(devIp);
    }

    private void initIntentValue() {
        Intent intent = getIntent();
        if (intent != null) {
            devIp = intent.getStringExtra("devIp");
            devName = intent.getStringExtra("devName");
            // Defaults to 0, no PIN, when the extra is absent.
            is_need_pincode = intent.getIntExtra("is_need_pincode", 0);
            deviceInfo = (DeviceInfo) intent.getSerializableExtra("deviceInfo");
            Log.e(TAG, "initIntentValue() info. devIp=" + devIp + "; devName=" + devName
                    + "; is_need_pincode=" + is_need_pincode + "; deviceInfo=" + deviceInfo);
        }
    }

    /**
     * One listener serves every button on the screen and dispatches on the view id.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.iv_disconnect:
                    // A disconnect tap within 500 ms of the latest mirror tap is refused; a mirror
                    // tap at t=10000 ms and a disconnect at t=10300 ms give 300 < 500, so only a
                    // toast is shown.
                    disconnectClickTime = System.currentTimeMillis();
                    if (disconnectClickTime - mirrorLayoutClickTime < 500) {
                        showToast(R.string.click_too_fast);
                        break;
                    }
                    // Teardown order: drop the connection, clear the selected address, stop
                    // whatever plays (status 1 is a mirror, any other non-zero status a movie),
                    // reset local state, then finish.
                    ClientConfig.disconnect(devIp, 0);
                    TFFMobileApi.getInstance().setCurrentSelectedIp(null);//清空
                    int status = TFFMobileApi.getInstance().getMirrorStatus();
                    if (1 == status) {
                        TFFMobileApi.getInstance().stopTffMirror();
                    } else if (0 != status) {
                        TFFMobileApi.getInstance().stopTffMovie();
                    }
                    is_need_pincode = 0;
                    devName = null;
                    devIp = null;
                    finish();
                    break;
                case R.id.mirror_layout:
                    // Stored before any check, so even a tap that ends in a toast blocks the
                    // disconnect button for 500 ms.
                    mirrorLayoutClickTime = System.currentTimeMillis();
                    int permission = CommonUtil.checkHasCanDrawOverlaysPermission();
                    String wifiSsid = TFFMobileApi.getInstance().getWifiSsid();
                    // Both checks are read once here and reused by every branch below; a non-zero
                    // existence result is treated as the device being gone, matching the
                    // dev_not_exist toast.
                    int isDeviceExist = TFFMobileApi.getInstance().isDeviceExisted(devIp, wifiSsid, devName);
                    int mirror_status = TFFMobileApi.getInstance().getMirrorStatus();
                    Log.e("play-stop", "onClickListener() mirror_layout, mirror_status=" + mirror_status);
                    Log.e("play-stop", "onClickListener() mirror_layout, wifiSsid=" + wifiSsid
                            + "; isDeviceExist=" + isDeviceExist + "; devIp=" + devIp
                            + "; devName=" + devName + "; permission=" + permission);
                    // An active mirror is stopped here when the existence or permission check
                    // fails, so the tap still works as a stop; else the branch below stops it once.
                    if (1 == mirror_status && (isDeviceExist != 0 || permission != 0)) {
                        Log.e("play-stop", "onClickListener() mirror_layout, before call stopTffMirror()");
                        TFFMobileApi.getInstance().stopTffMirror();
                        Log.e("play-stop", "onClickListener() mirror_layout, after call stopTffMirror()");
                    }
                    // Branches are tried in order, so with mirror_status 2 (a movie playing), the
                    // device present and the permission granted, none of them matches and the tap
                    // does nothing.
                    if (isDeviceExist != 0) {
                        showToast(R.string.dev_not_exist);
                    } else if (permission != 0) {
                        showToast(R.string.no_alert_permission_tip);
                        if (alert_window_layout_root != null) {
                            alert_window_layout_root.setVisibility(View.VISIBLE);
                        }
                        // An open PIN dialog is discarded because mirroring cannot start until the
                        // permission is granted.
                        if (pinCodeInputDialog != null) {
                            pinCodeInputDialog.dismiss();
                            pinCodeInputDialog = null;
                        }
                    } else if (1 == mirror_status) {
                        Log.e("play-stop", "onClickListener() mirror_layout, before call stopTffMirror()");
                        TFFMobileApi.getInstance().stopTffMirror();
                        Log.e("play-stop", "onClickListener() mirror_layout, after call stopTffMirror()");
                    } else if (mirror_status == 0 && deviceInfo != null) {
                        Log.e(TAG, "mirror_layout: isInputedPinCode=" + ClientConfig.isInputedPinCode
                                + "; is_need_pincode=" + is_need_pincode);
                        // The dialog appears only when the device asked for a PIN and none has
                        // been accepted yet; the START_MIRROR case sets isInputedPinCode to 1, so
                        // later taps go straight to startMirror.
                        if (1 == is_need_pincode && ClientConfig.isInputedPinCode == 0) {
                            showPinCodeInputDialog();
                        } else {
                            startMirror("mirror_layout");
                        }
                    }
                    break;
                case R.id.push_music_layout:
                    // Each push button keeps its own 1000 ms throttle, and its time is saved only
                    // when a tap is accepted: accepted at t=0, a tap at 600 ms is refused, one at
                    // 1100 ms is accepted.
                    long temp_music_click_time = System.currentTimeMillis();
                    if ((temp_music_click_time - musicLayoutClickTime) < 1000) {
                        CommonUtil.showToast(ConnectedActivity.this, R.string.click_too_fast);
                        break;
                    }
                    musicLayoutClickTime = temp_music_click_time;
                    // The list type chosen here is passed on as the position extra by
                    // startMediaBrowserActivity.
                    int music_list_type = 0;    //0-audio list, 1-video list, 2-photo list
                    String temp_wifi_ssid = TFFMobileApi.getInstance().getWifiSsid();
                    int temp_exist_status = TFFMobileApi.getInstance().isDeviceExisted(devIp, temp_wifi_ssid, devName);
                    Log.e("play-stop", "onClickListener() push_music_layout, wifiSsid=" + temp_wifi_ssid
                            + "; isDeviceExist=" + temp_exist_status + "; devIp=" + devIp + "; devName=" + devName);
                    if (temp_exist_status != 0) {
                        ConnectedActivity.this.showToast(R.string.dev_not_exist);
                    } else {
                        startMediaBrowserActivity(music_list_type);
                    }
                    break;
                case R.id.push_video_layout:
                    // Same throttle and existence check as the music case, with list type 1.
                    long temp_video_click_time = System.currentTimeMillis();
                    if ((temp_video_click_time - videoLayoutClickTime) < 1000) {
                        CommonUtil.showToast(ConnectedActivity.this, R.string.click_too_fast);
                        break;
                    }
                    videoLayoutClickTime = temp_video_click_time;
                    int video_list_type = 1;    //0-audio list, 1-video list, 2-photo list
                    String video_wifi_ssid = TFFMobileApi.getInstance().getWifiSsid();
                    int video_exist_status = TFFMobileApi.getInstance().isDeviceExisted(devIp, video_wifi_ssid, devName);
                    Log.e("play-stop", "onClickListener() push_video_layout, wifiSsid=" + video_wifi_ssid
                            + "; isDeviceExist=" + video_exist_status + "; devIp=" + devIp + "; devName=" + devName);
                    if (video_exist_status != 0) {
                        showToast(R.string.dev_not_exist);
                    } else {
                        startMediaBrowserActivity(video_list_type);
                    }
                    break;
                case R.id.push_photo_layout:
                    // Same throttle and existence check as the music case, with list type 2.
                    long temp_photo_click_time = System.currentTimeMillis();
                    if ((temp_photo_click_time - photoLayoutClickTime) < 1000) {
                        CommonUtil.showToast(ConnectedActivity.this, R.string.click_too_fast);
                        break;
                    }
                    photoLayoutClickTime = temp_photo_click_time;
                    int photo_list_type = 2;    //0-audio list, 1-video list, 2-photo list
                    String photo_wifi_ssid = TFFMobileApi.getInstance().getWifiSsid();
                    int photo_exist_status = TFFMobileApi.getInstance().isDeviceExisted(devIp, photo_wifi_ssid, devName);
                    Log.e("play-stop", "onClickListener() push_photo_layout, wifiSsid=" + photo_wifi_ssid
                            + "; isDeviceExist=" + photo_exist_status + "; devIp=" + devIp + "; devName=" + devName);
                    if (photo_exist_status != 0) {
                        ConnectedActivity.this.showToast(R.string.dev_not_exist);
                    } else {
                        startMediaBrowserActivity(photo_list_type);
                    }
                    break;
                case R.id.alert_window_set_btn:
                    // Opens the system page for the overlay permission; the outcome returns
                    // through onActivityResult with REQUEST_OVERLAY_PERMISSION_CODE.
                    requestAlertWindowPermission();
                    break;
                case R.id.image_more_menu:
                    // Anchors the menu popup to the more button.
                    menuPopupWindow.showPopupWindow(imgMore);
                    break;
            }
        }
    };

    /**
     * Throttles calls to one per 1200 ms and stops a playing movie, then either asks the system
     * for screen-capture consent or, without the overlay permission, sends the user to grant it;
     * the mirror itself starts in onActivityResult.
     */
    private void startMirror(String who) {
        Log.e(TAG, "startMirror() who=" + who);
        long tempClickTime = System.currentTimeMillis();
        int status = TFFMobileApi.getInstance().getMirrorStatus();
        overlayPermission = CommonUtil.checkHasCanDrawOverlaysPermission();
        // preClickTime is updated even on a refused call, so a burst keeps being refused: accepted
        // at t=0, refused at 1000 (which is saved), accepted at 2300 because 2300-1000=1300 >
        // 1200. The first call passes because preClickTime starts at 0.
        if ((tempClickTime - preClickTime) <= 1200) {
            preClickTime = tempClickTime;
            CommonUtil.showToast(ConnectedActivity.this, R.string.click_too_fast);
        } else {
            preClickTime = tempClickTime;
            if (status > 1) {// a movie is being played: stop it before mirroring
                Log.e("play-stop", "startMirror() before call stopTffMovie()");
                TFFMobileApi.getInstance().stopTffMovie();
                Log.e("play-stop", "startMirror() after call stopTffMovie()");
            }
            if (overlayPermission == 0) {
                // Kept in the field because onActivityResult uses it to turn the consent result
                // into a MediaProjection.
                mediaProjectionManager = (MediaProjectionManager) ConnectedActivity.this.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
                Intent intent = mediaProjectionManager.createScreenCaptureIntent();
                ConnectedActivity.this.startActivityForResult(intent, Constant.REQUEST_MEDIA_PROJECTION_PERMISSIONS_CODE);
            } else {
                requestAlertWindowPermission();
                Toast.makeText(this, R.string.haveno_float_permission, Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.e(TAG, "onActivityResult() requestCode=" + requestCode + ", resultCode=" + resultCode
                + ", data=" + data + "; ClientConfig.my_pin_code=" + ClientConfig.my_pin_code
                + "; is_need_pincode=" + is_need_pincode);
        // Two request codes arrive here: screen-capture consent, which starts mirroring, and the
        // overlay-permission settings page, which on success chains straight into the consent
        // request.
        if (requestCode == Constant.REQUEST_MEDIA_PROJECTION_PERMISSIONS_CODE) {
            if (resultCode == RESULT_OK) {
                // The raw consent data goes to the SDK and is also turned into the MediaProjection
                // for startTffMirror; nothing starts if the projection is null or devIp has been
                // cleared.
                TFFMobileApi.getInstance().setProjectionResultData(data);
                mediaProjection = mediaProjectionManager.getMediaProjection(resultCode, data);
                if (mediaProjection != null && devIp != null) {
                    int pinCode;
                    // Before a PIN has been accepted for a device that needs one, a stored "0000"
                    // is sent as -1 and any other value is parsed as is: "0000" gives -1 and
                    // "4821" gives 4821. my_pin_code must hold a decimal number, since
                    // Integer.parseInt throws NumberFormatException otherwise.
                    if (ClientConfig.isInputedPinCode == 0 && 1 == is_need_pincode) {
                        String tempPinCodeStr = "0000".equals(ClientConfig.my_pin_code) ? "-1" : ClientConfig.my_pin_code;
                        pinCode = Integer.parseInt(tempPinCodeStr);
                    } else {
                        pinCode = Integer.parseInt(ClientConfig.my_pin_code);
                    }
                    Log.e(TAG, "onActivityResult() before call startTffMirror(),pinCode=" + pinCode);
                    TFFMobileApi.getInstance().startTffMirror(devIp, mediaProjection, pinCode);
                    Log.e(TAG, "onActivityResult() after call startTffMirror(),pinCode=" + pinCode);
                }
            }
        } else if (Constant.REQUEST_OVERLAY_PERMISSION_CODE == requestCode) {
            overlayPermission = CommonUtil.checkHasCanDrawOverlaysPermission();
            Log.e(TAG, "before f_permission=" + overlayPermission);
            // the permission state may lag behind, so recheck after a short delay
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    overlayPermission = CommonUtil.checkHasCanDrawOverlaysPermission();
                    Log.e(TAG, "after f_permission=" + overlayPermission);
                    if (overlayPermission == 0) {
                        mediaProjectionManager = (MediaProjectionManager)
                                ConnectedActivity.this.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
                        Intent intent = mediaProjectionManager.createScreenCaptureIntent();
                        ConnectedActivity.this.startActivityForResult(intent, Constant.REQUEST_MEDIA_PROJECTION_PERMISSIONS_CODE);
                    } else {
                        HandlerManager.getInstance().sendEmptyMessage(Constant.DIALOG_HAS_NO_FLOAT_PERMISSION);
                    }
                }
            }, overlayPermission != 0 ? 500 : 0);
        }
    }

    /**
     * Both branches start a settings page for a result under REQUEST_OVERLAY_PERMISSION_CODE, so
     * the outcome is handled by the overlay branch of onActivityResult.
     */
    public void requestAlertWindowPermission() {
        boolean isMeizuPhone = false;
        // The brand comes from the ro.product.brand system property and is compared in lower case;
        // a null property falls through to the standard overlay page.
        String prop = CommonUtil.getSystemProperty("ro.product.brand");
        if (prop != null && (prop.toLowerCase().contains("meizu"))) {
            isMeizuPhone = true;
        }
        Log.e(TAG, "requestAlertWindowPermission() prop=" + prop + "; isMeizuPhone=" + isMeizuPhone);
        if (isMeizuPhone) {//Meizu ROM: open the app details settings instead
            Uri packageURI = Uri.parse("package:" + getPackageName());
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageURI);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivityForResult(intent, Constant.REQUEST_OVERLAY_PERMISSION_CODE);
        } else {
            // Standard path: the overlay-permission page, scoped to this package by the package:
            // URI.
            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
            intent.setData(Uri.parse("package:" + getPackageName()));
            startActivityForResult(intent, Constant.REQUEST_OVERLAY_PERMISSION_CODE);
        }
    }

    @Override
    public void handleMessages(Message msg, int what) {
        super.handleMessages(msg, what);
        switch (what) {
            case Constant.MSG_CHECK_UPDATE_IS_LATEST:
                // No update: the badge leaves the menu button and the popup's version fields are
                // cleared.
                imgMore.setBackgroundResource(R.drawable.menu_selector);
                menuPopupWindow.setNew_version_name("");
                menuPopupWindow.setNew_version_date("");
                menuPopupWindow.setHas_new_version_status(0);
                menuPopupWindow.setTag_btn_status(0);
                Log.e(TAG, "MSG_CHECK_UPDATE_IS_LATEST");
                break;
            case Constant.MSG_FIND_NEW_VERSION:
                // msg.obj is expected as name@date; for "N@D" the popup shows "PL.N.240.D.R".
                // Fields after the second are ignored, and a value without '@' changes nothing.
                String temp_str = (String) msg.obj;
                if (temp_str != null) {
                    String[] temp_str_split = temp_str.split("\\@");
                    if (temp_str_split != null && temp_str_split.length >= 2) {
                        String ver_name = temp_str_split[0];
                        String ver_date = temp_str_split[1];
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
            case Constant.MSG_CONNECTING_DEVICE: //connecting device
                showToast(R.string.connecting_device);
                break;
            case What.START_MIRROR:
                // The monitor must be held to call notify(), which wakes one thread waiting on
                // this lock object; lockFlag is set to 1 first, inside the same block, so the
                // woken thread sees it.
                synchronized (PlayLockObject.getInstance()) {
                    Log.e(TAG, TAG + " handleMessages() case What.START_MIRROR");
                    PlayLockObject.getInstance().setLockFlag(1);
                    PlayLockObject.getInstance().notify();
                }
                // Posts the ongoing notification in its on state, replacing any earlier one with
                // id 100.
                createNotification(1, "START_MIRROR");
                Log.e(TAG, "What.START_MIRROR: isInputedPinCode=" + is_need_pincode);
                // Marks the PIN as accepted so later starts skip the dialog; PIN_CODE_INPUT_ERROR
                // resets it to 0.
                if (1 == is_need_pincode) {
                    ClientConfig.isInputedPinCode = 1;
                }
                // After a 50 ms pause the status is read again, and the button switches to the
                // mirroring image and stop text only if it reports 1.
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
                break;
            case What.STOP_MIRROR:
                // The capture is released before the thread waiting on StopLockObject is woken,
                // and the notification then flips to its off state.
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
                if (status2 == 0) {
                    mirror_img.setImageResource(R.drawable.mirror_btn_selector);
                    tv_start_mirror.setText(getString(R.string.start_mirror));
                }
                mirror_img.setImageResource(R.drawable.mirror_btn_selector);
                tv_start_mirror.setText(getString(R.string.start_mirror));
                break;
            case What.REQUEST_TIMEOUT:
                // A timed-out request releases the capture and wakes the thread waiting on
                // TimeoutLockObject; unlike STOP_MIRROR it leaves the notification unchanged.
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
            case What.PIN_CODE_INPUT_ERROR: //pin code input error
                Log.e(TAG, "PIN_CODE_INPUT_ERROR");
                // No error toast while my_pin_code is "-1"; the open dialog is closed, and one
                // second later SHOW_PIN_INPUT_DIALOG_BY_ERROR, whose case below opens a fresh
                // dialog, is sent.
                if (!"-1".equals(ClientConfig.my_pin_code)) {
                    showToast(getString(R.string.code_error));
                }
                if (pinCodeInputDialog != null) {
                    pinCodeInputDialog.dismiss();
                    pinCodeInputDialog = null;
                }
                HandlerManager.getInstance().sendEmptyMessageDelayed(Constant.SHOW_PIN_INPUT_DIALOG_BY_ERROR, 1000);
                // Clearing the flag makes the next start ask for a PIN again.
                ClientConfig.isInputedPinCode = 0;
                break;
            case What.MSG_DEVICE_REMOVED:
                String removedIp = (String) msg.obj;
                Log.e(TAG, TAG + " handleMessages() case What.MSG_DEVICE_REMOVED removedIp=" + removedIp + "; devIp=" + devIp);
                // devIp is set here: the disconnect and this case clear it only together with
                // finish(), and BaseHandler passes no message to a finishing screen.
                if (devIp.equals(removedIp)) {
                    // Only the removal of this screen's own device matters; it gets the same
                    // connection and state reset as the disconnect button, and a
                    // DEVICE_REMOVED_FROM_SDK broadcast goes out before the screen finishes.
                    ClientConfig.disconnect(devIp, 0);
                    is_need_pincode = 0;
                    devName = null;
                    devIp = null;
                    TFFMobileApi.getInstance().setCurrentSelectedIp(null);//清空
                    Intent mIntent = new Intent();
                    mIntent.setAction("com.quatetor.testtffmobilesdk.DEVICE_REMOVED_FROM_SDK");
                    sendBroadcast(mIntent);
                    finish();
                }
                break;
            case Constant.SHOW_PIN_INPUT_DIALOG_BY_ERROR: // show pin code dialog
                showPinCodeInputDialog();
                break;
        }
    }

    private void startMediaBrowserActivity(int position) {
        // An active mirror is stopped before the browser opens; the list type travels as position
        // (0 audio, 1 video, 2 photo) together with the device name, address and PIN requirement.
        int status = TFFMobileApi.getInstance().getMirrorStatus();
        if (1 == status) {
            TFFMobileApi.getInstance().stopTffMirror();
        }
        Intent it = new Intent(this, MediaBrowserActivity.class);
        it.putExtra("position", position);
        it.putExtra("dev_name", devName);
        it.putExtra("dev_ip", devIp);
        it.putExtra("is_need_pincode", is_need_pincode);
        startActivity(it);
    }

    /**
     * Status 1 draws the switch on with the mirroring text and any other value draws it off; the
     * fixed id 100 means each call replaces the previous notification.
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
        // The broadcast is limited to this package and carries the instance token that mReceiver
        // compares; request code 1 with FLAG_UPDATE_CURRENT reuses one PendingIntent and refreshes
        // its extras.
        intent.setPackage(getPackageName());
        intent.putExtra("switch", 1);
        intent.putExtra("token", notificationToken);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        mRemoteViews.setOnClickPendingIntent(R.id.iv_switch, pendingIntent);
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this);
        mBuilder.setContent(mRemoteViews);
        mBuilder.setSmallIcon(R.mipmap.ic_launcher);
        // Ongoing, so it stays until it is cancelled by id in onDestroy or onBackPressed.
        mBuilder.setOngoing(true);
        mBuilder.setTicker("");
        mBuilder.setPriority(NotificationCompat.PRIORITY_MAX);
        mBuilder.setWhen(System.currentTimeMillis());
        if (null == mNotificationManager) {
            mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        }
        mNotificationManager.notify(100, mBuilder.build());
    }

    @Override
    public void onInputCompletion(String pinCode) {
        // Permission is checked again before the PIN is stored: without it the entry is dropped,
        // the banner shown and the dialog closed; with it the PIN goes to
        // ClientConfig.my_pin_code, where onActivityResult reads it, and startMirror runs.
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
            Log.e(TAG, "onInputCompletion() pinCode=" + pinCode);
            ClientConfig.my_pin_code = pinCode;
            startMirror("onInputCompletion");
        }
    }

    private void showPinCodeInputDialog() {
        // Any existing dialog is dismissed first so only one is open; the listener routes the
        // entered code to onInputCompletion.
        if (pinCodeInputDialog != null) {
            pinCodeInputDialog.dismiss();
            pinCodeInputDialog = null;
        }
        pinCodeInputDialog = new PinCodeInputDialog(this);
        pinCodeInputDialog.show();
        pinCodeInputDialog.openSoftInput();
        pinCodeInputDialog.setListener(this);
    }

    @Override
    public void onBackPressed() {
        // Exit path on the second press: stop an active mirror, cancel the notification,
        // unregister the receiver, drop the connection, clear the shared media lists, finish the
        // main activity, stop the mobile service and end the process with System.exit(0).
        if (BACKKEY_FLAG) {//exit directly
            int status = TFFMobileApi.getInstance().getMirrorStatus();
            if (1 == status) {
                TFFMobileApi.getInstance().stopTffMirror();
            }
            if (mNotificationManager != null) {
                mNotificationManager.cancel(100);
            }
            unregisterReceiver(mReceiver);
            ClientConfig.disconnect(devIp, 0);
            ClientConfig.audioBeanList.clear();
            ClientConfig.videoBeanList.clear();
            ClientConfig.photoBeanList.clear();
            is_need_pincode = 0;
            if (ClientConfig.mMainActivity != null) {
                ClientConfig.mMainActivity.finish();
            }
            TFFMobileApi.getInstance().stopTffMobileService(this);
            ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
            manager.killBackgroundProcesses(getPackageName());
            Log.e(TAG, "onBackPressed() exit. before call System.exit(0)");
            System.exit(0);
        } else {
            // The first press only warns and arms the flag; the posted Runnable clears it after
            // 3000 ms, so a second press at 2500 ms exits while one at 3500 ms just warns again.
            showToast(getString(R.string.exit_tip));
            BACKKEY_FLAG = true;
            if (myHandler != null) {
                myHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        BACKKEY_FLAG = false;
                    }
                }, BACKKEY_TIME);
            }
        }
    }

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Acts only on the switch action with this instance's token. The checks follow the
            // mirror tap's order, but any status other than 1 with deviceInfo present leads to a
            // start, and startMirror stops a playing movie first.
            if ("com.torsavel.sdk.action.NOTIFICATION_SWITCH_ON_OFF".equals(intent.getAction())
                    && notificationToken.equals(intent.getStringExtra("token"))) {
                int permission = CommonUtil.checkHasCanDrawOverlaysPermission();
                int status = TFFMobileApi.getInstance().getMirrorStatus();
                Log.e("notification", "received NOTIFICATION_ACTION, status=" + status + "; permission=" + permission);
                String wifiSsid = TFFMobileApi.getInstance().getWifiSsid();
                int isDeviceExist = TFFMobileApi.getInstance().isDeviceExisted(devIp, wifiSsid, devName);
                Log.e("play-stop", "mReceiver, wifiSsid=" + wifiSsid + "; isDeviceExist=" + isDeviceExist
                        + "; devIp=" + devIp + "; devName=" + devName);
                if (isDeviceExist != 0) {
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
                } else if (1 == status) {
                    TFFMobileApi.getInstance().stopTffMirror();
                } else if (deviceInfo != null) {
                    Log.e(TAG, "mReceiver: isInputedPinCode=" + ClientConfig.isInputedPinCode);
                    if (1 == is_need_pincode && ClientConfig.isInputedPinCode == 0) {
                        showPinCodeInputDialog();
                    } else {
                        startMirror("NOTIFICATION_ACTION");
                    }
                }
            }
        }
    };
}
