/*
 * Shows the settings screen, whose switches load from and write back to TransmitPrefs and whose
 * rows open About Us, start an update check or request the device-name dialog. onCreate only sets
 * the layout; onResume and the MODIFY_SETTINGS_CONFIG message both call initView, which looks up
 * the views, loads each switch from its stored value and attaches the listeners. The across-IP
 * switch also tears down the current UDP session and changes the DeviceManager and
 * SmallBallManager modes. Turning screen-on on without overlay permission sends the user to the
 * system overlay settings, and onActivityResult then sets the switch from a fresh permission
 * check.
 */
package com.torsavel.mobile.ui.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.torsavel.mobile.R;
import com.torsavel.mobile.util.DebugLog;
import com.torsavel.mobile.util.TransmitPrefs;
import com.torsavel.mobile.base.BaseActivity;
import com.torsavel.mobile.base.HandlerManager;
import com.torsavel.mobile.base.UpdateManager;
import com.torsavel.mobile.common.AppStatusManager;
import com.torsavel.mobile.common.DeviceManager;
import com.torsavel.mobile.common.SmallBallManager;
import com.torsavel.mobile.common.What;
import com.torsavel.mobile.component.view.ShSwitchView;
import com.torsavel.mobile.ui.ClientApplication;

/**
 * 设置页面
 */
public class SettingsActivity extends BaseActivity implements View.OnClickListener {
    public static final String TAG = SettingsActivity.class.getSimpleName();
    public static class LocaleChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(Intent.ACTION_LOCALE_CHANGED)){
                String tag = TAG;
            }
        }

    }

    private ImageView backImageView;
    private ImageView settingImageView;
    private TextView titleTextView;
    private ShSwitchView hdSwitchView; //高清切换按钮
    private ShSwitchView acrossIpSwitchView;
    private ShSwitchView screenOnSwitchView;
    private TextView devNameTextView;
    private TextView wifiBandTextView;
    /**
     * Counts taps on the About Us row; reaching 10 shows a toast with fixed text and resets the
     * count to 0.
     */
    private int aboutUsClickCount = 0;
    /**
     * Title taps are counted only while each comes within 300 ms of the last counted one, whose
     * time is kept in lastTitleClickTime.
     */
    private int titleClickCount = 0;
    private long lastTitleClickTime = 0;
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.back_imageView:
                finish();
                break;
            case R.id.layoutAboutUs:
                aboutUsClickCount++;
                // Every tap still opens AboutUsActivity below; the tenth tap also shows the toast
                // and restarts the count.
                if (aboutUsClickCount >= 10) {
                    aboutUsClickCount = 0;
                    showToast(getString(R.string.update_time) + "2019-08-29 14:32:35");
                }
                startActivity(new Intent(this, AboutUsActivity.class));

                break;
            case R.id.layoutUpdate:
                // Marks the check as manual in shared DeviceManager state before the check starts.
                DeviceManager.manualUpdateCheck = true;
                UpdateManager.getInstance().checkUpdate();
                break;
            case R.id.layoutMobileDevName:
                // The dialog is requested through the app-wide handler rather than opened here.
                HandlerManager.getInstance().sendEmptyMessage(What.DIALOG_INPUT_MOBILEDEVNAME);
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Views are bound and listeners attached in initView, called from onResume, so state is
        // reloaded every time the screen returns.
        setContentView(R.layout.activity_settings);

    }

    @Override
    public void initHandler() {
        getHandler();
    }

    @Override
    public void handleMessages(Message msg, int what) {
        super.handleMessages(msg, what);
        switch (what) {
            // Re-runs initView so the name and switches reflect the changed settings; the
            // listeners are simply set again.
            case What.MODIFY_SETTINGS_CONFIG:
                initView();
                break;

            default:
                break;
        }
    }

    private void initView() {
        findViewById(R.id.back_imageView).setOnClickListener(this);
        findViewById(R.id.layoutAboutUs).setOnClickListener(this);
        findViewById(R.id.layoutUpdate).setOnClickListener(this);
        findViewById(R.id.layoutMobileDevName).setOnClickListener(this);
        backImageView = findViewById(R.id.back_imageView);
        titleTextView = findViewById(R.id.title_textView);

        devNameTextView = findViewById(R.id.tv_devname);
        wifiBandTextView = findViewById(R.id.tv_wifiband);
        hdSwitchView = findViewById(R.id.switch_view_hd);
        acrossIpSwitchView = findViewById(R.id.switch_view_acrossip);
        screenOnSwitchView = findViewById(R.id.switch_view_screenon);

        String devName = DeviceManager.getSavedDeviceName();
        devNameTextView.setText(devName);


        // Stored 2 means off; any other value turns HD on. The listener writes only 1 or 2.
        if (TransmitPrefs.getInt("spkey_hd_switch") == 2) {
            hdSwitchView.setOn(false);
        } else {
            hdSwitchView.setOn(true);
        }

        hdSwitchView.setOnSwitchStateChangeListener(new ShSwitchView.OnSwitchStateChangeListener() {
            @Override
            public void onSwitchStateChanged(boolean on) {

                TransmitPrefs.putValue("spkey_hd_switch", on ? 1 : 2);
            }
        });


        // A missing key defaults to 0, so across-IP starts off until the user enables it.
        if (TransmitPrefs.getValue("spkey_support_acrossip_play", Integer.valueOf(0)).intValue() == 0) {
            acrossIpSwitchView.setOn(false);
        } else {
            acrossIpSwitchView.setOn(true);
        }

        acrossIpSwitchView.setOnSwitchStateChangeListener(new ShSwitchView.OnSwitchStateChangeListener() {
            @Override
            public void onSwitchStateChanged(boolean on) {
                // Teardown runs before the new mode is saved: an active cast (AppStatusManager not
                // free) is stopped at its address, then the selected IP is left. With no UDP
                // service both steps are skipped, but the mode still changes.
                if (ClientApplication.getInstance().udpService != null) {
                    if (!AppStatusManager.isFree()) {
                        ClientApplication.getInstance().udpService.stopCastAt(AppStatusManager.getAddress());
                    }

                    ClientApplication.getInstance().udpService.stopAndLeave(DeviceManager.selectedIp);
                }
                TransmitPrefs.putValue("spkey_support_acrossip_play", on ? 1 : 0);


                // Both managers take 1 for across-IP on and 0 for off.
                SmallBallManager.setAcrossIpMode(on ? 1 : 0);
                DeviceManager.setSelectedMode(!on ? (byte) 0 : (byte) 1);
                DebugLog.logDebug("acrossip_debug", "switch_view_acrossip isOn="+on);
                // A zero delay still queues the clear message on the handler instead of handling
                // it inline.
                HandlerManager.getInstance().sendEmptyMessageDelayed(What.MOBILE_DEV_CONNECT_CLEAR, 0L);
            }
        });

        // Normalises the stored value to 1 (on) or 2 (off); for example, a stored 0 is rewritten
        // as 2.
        if (TransmitPrefs.getInt("spkey_screenon_switch") == 1) {
            screenOnSwitchView.setOn(true);
            TransmitPrefs.putValue("spkey_screenon_switch", 1);
        } else {
            screenOnSwitchView.setOn(false);
            TransmitPrefs.putValue("spkey_screenon_switch", 2);
        }


        int permission = DeviceManager.checkFloatPermission();
        DebugLog.logVerbose(TAG, "initView() permission=" + permission);
        // A non-zero result means no overlay permission, which forces the switch off and stores 2
        // even if it was saved as on. This path doesn't call keepScreenOn.
        if (permission != 0) {
            screenOnSwitchView.setOn(false);
            TransmitPrefs.putValue("spkey_screenon_switch", 2);
        }
        screenOnSwitchView.setOnSwitchStateChangeListener(new ShSwitchView.OnSwitchStateChangeListener() {
            @Override
            public void onSwitchStateChanged(boolean on) {
                if (on) {
                    int permission = DeviceManager.checkFloatPermission();
                    DebugLog.logVerbose(TAG, "setOnSwitchStateChangeListener() permission=" + permission);
                    // Without permission it stores 2 and opens the system overlay settings with
                    // request code 1001; the switch's final state is set in onActivityResult.
                    if (permission != 0) {
                        DebugLog.logVerbose(TAG, "setOnSwitchStateChangeListener() requestAlertWindowPermission");
                        TransmitPrefs.putValue("spkey_screenon_switch", 2);
                        SettingsActivity activity = SettingsActivity.this;
                        // Open the system overlay permission screen for this app
                        Intent intent = new Intent("android.settings.action.MANAGE_OVERLAY_PERMISSION");
                        intent.setData(Uri.parse("package:" + activity.getPackageName()));
                        activity.startActivityForResult(intent, 1001);
                    } else {
                        DebugLog.logVerbose(TAG, "setOnSwitchStateChangeListener() show1pxTransparentWindow");
                        TransmitPrefs.putValue("spkey_screenon_switch", 1);
                        keepScreenOn(true);

                    }
                } else {
                    DebugLog.logVerbose(TAG, "setOnSwitchStateChangeListener() hide1pxTransparentWindow");
                    TransmitPrefs.putValue("spkey_screenon_switch", 2);
                    keepScreenOn(false);
                }
            }
        });

        settingImageView = findViewById(R.id.setting_imageView);

        titleTextView.setText(getText(R.string.main_settings));
        settingImageView.setVisibility(View.GONE);

        ((TextView)findViewById(R.id.tvVersion)).setText("V"+DeviceManager.appVersionName);
        // Example: taps at 0, 200 and 400 ms count 1, 2 and 3. A gap of 300 ms or more resets the
        // count to 0 without counting that tap or updating the time, so the next tap starts again
        // at 1. The tenth counted tap shows a toast with fixed text.
        titleTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (titleClickCount == 0) {
                    titleClickCount++;
                    lastTitleClickTime = System.currentTimeMillis();
                } else {
                    if (System.currentTimeMillis() - lastTitleClickTime < 300L) {
                        titleClickCount++;
                        lastTitleClickTime = System.currentTimeMillis();
                    } else {
                       titleClickCount = 0;

                    }
                }
                if (titleClickCount >= 10) {
                    titleClickCount = 0;
                    Toast.makeText(SettingsActivity.this, "2019-08-29 14:32:35", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Forwards to the UDP service and does nothing when the service isn't running.
     */
    private static void keepScreenOn(boolean on) {
        if (ClientApplication.getInstance().udpService != null) {
            ClientApplication.getInstance().udpService.keepScreenOn(on);
        }
    }

    /**
     * Latest overlay-permission check result; 0 means granted, as in the other checks in this
     * class.
     */
    int overlayPermissionState = 0;
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);
        DebugLog.logVerbose(TAG, "onActivityResult() mRequestCode=" + requestCode + ",resultCode=" + resultCode);
        if (1001 == requestCode) {
            overlayPermissionState = DeviceManager.checkFloatPermission();
            // Guards against a result arriving before initView has bound the switch.
            if (screenOnSwitchView != null) {
                // If the first check fails, the switch is set after a 500 ms wait from a fresh
                // check; otherwise the update is posted with no delay. onResume also re-runs
                // initView, which reads the stored value that was set to 2 when the permission was
                // requested.
                screenOnSwitchView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        overlayPermissionState = DeviceManager.checkFloatPermission();
                        screenOnSwitchView.setOn(overlayPermissionState == 0);
                    }
                }, overlayPermissionState != 0 ? 500L : 0L);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads every switch on each resume, so changes made elsewhere, such as overlay
        // permission granted in system settings, are shown.
        initView();
    }
}
