package com.torsavel.mobile.ui;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.StrictMode;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.torsavel.mobile.common.DeviceManager;
import com.torsavel.mobile.common.SmallBallManager;
import com.torsavel.mobile.component.net.UdpService;
import com.torsavel.mobile.component.play.GlMatrix;
import com.torsavel.mobile.component.play.GlUtil;
import com.torsavel.mobile.smallball.FeituBoxMasterControlService;
import com.torsavel.mobile.ui.activity.MainActivity;
import com.torsavel.mobile.util.DebugLog;
import com.torsavel.mobile.util.TransmitPrefs;

public class ClientApplication extends Application {
    private static ClientApplication instance;

    public static boolean sdkReady = true;
    private static float scaleFactor = 1.0f;
    public DebugLog sdkInfo;
    public FeituBoxMasterControlService masterControlService;
    final int stateIdle = 0;
    final String logTag = "ClientApplication";
    public Context baseContext;
    final int stateRunning = 1;
    final int stateStopped = 2;
    public UdpService udpService;

    public ClientApplication() {
    }

    private static boolean isFixedResolution() {
        return DeviceManager.modeFlag == 1;
    }

    public static ClientApplication getInstance() {
        if (instance == null) {
            instance = new ClientApplication();
        }
        return instance;
    }

    public static void fillScreenInfo(int[] screenInfo) {
        Display defaultDisplay =
                ((WindowManager) getInstance().getApplicationContext().getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

        DisplayMetrics outDisplayMetrics = new DisplayMetrics();
        defaultDisplay.getMetrics(outDisplayMetrics);
        int dpi = outDisplayMetrics.densityDpi;

        Point point = new Point();
        defaultDisplay.getRealSize(point);
        int pointx = point.x;
        int pointy = point.y;

        float temp = Math.max(pointx, pointy) * 1.0f / Math.min(pointx, pointy);
        int recordwidth;
        int recordheight;
        if (pointx * pointy >= 1920 * 1080) {
            if (DeviceManager.defaultMode > 1) {
                if (temp > 16.0f / 9) {
                    recordwidth = 1920;
                    recordheight = (int) (recordwidth / temp);
                } else {
                    recordheight = 1080;
                    recordwidth = (int) (recordheight * temp);
                }
            } else {
                recordwidth = 1920;
                recordheight = 1080;
            }
        } else if (pointx * pointy >= 1280 * 720) {
            if (DeviceManager.defaultMode > 1) {
                if (temp > 16.0f / 9) {
                    recordwidth = 1280;
                    recordheight = (int) (recordwidth / temp);
                } else {
                    recordheight = 720;
                    recordwidth = (int) (recordheight * temp);
                }
            } else {
                recordwidth = 1280;
                recordheight = 720;
            }
        } else if (pointx > pointy) {
            recordwidth = pointx;
            recordheight = pointy;
        } else {
            recordwidth = pointy;
            recordheight = pointx;

        }
        screenInfo[0] = recordwidth;
        screenInfo[1] = recordheight;
        screenInfo[2] = dpi;
    }

    public static boolean isPortrait() {
        return getInstance().getApplicationContext().getResources().getConfiguration()
                .orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    public static void initScreenParams() {

        DebugLog.getCallerTag(2);

        int[] screenInfo = new int[3];
        fillScreenInfo(screenInfo);
        DeviceManager.compatLevel = screenInfo[2];

        if (DeviceManager.compatFlag == 1) {
            DeviceManager.receiverCode = screenInfo[1];
            DeviceManager.overlayCode = screenInfo[0];
            scaleFactor = DeviceManager.receiverCode * 1.0f * DeviceManager.receiverCode /
                    DeviceManager.overlayCode / DeviceManager.overlayCode;
        } else {
            DeviceManager.receiverCode = screenInfo[0];
            DeviceManager.overlayCode = screenInfo[1];
            scaleFactor = DeviceManager.overlayCode * 1.0f * DeviceManager.overlayCode /
                    DeviceManager.receiverCode / DeviceManager.receiverCode;
        }

        if (DeviceManager.compatFlag == 1) {
            GlMatrix.vertices[0] = -1.0f;
            GlMatrix.vertices[3] = 1.0f;
            GlMatrix.vertices[6] = -1.0f;
            GlMatrix.vertices[9] = 1.0f;
            if (Build.VERSION.SDK_INT < 23) {
                GlMatrix.vertices[1] = 0.0f - scaleFactor;
                GlMatrix.vertices[4] = 0.0f - scaleFactor;
                GlMatrix.vertices[7] = scaleFactor;
                GlMatrix.vertices[10] = scaleFactor;
            } else {
                GlMatrix.vertices[1] = -1.0f;
                GlMatrix.vertices[4] = -1.0f;
                GlMatrix.vertices[7] = 1.0f;
                GlMatrix.vertices[10] = 1.0f;
            }
            GlMatrix.vertexBuffer = GlUtil.toBuffer(GlMatrix.vertices);
        } else {
            if (Build.VERSION.SDK_INT < 23) {
                GlMatrix.vertices[0] = 0.0f - scaleFactor;
                GlMatrix.vertices[3] = scaleFactor;
                GlMatrix.vertices[6] = 0.0f - scaleFactor;
                GlMatrix.vertices[9] = scaleFactor;
            } else {
                GlMatrix.vertices[0] = -1.0f;
                GlMatrix.vertices[3] = 1.0f;
                GlMatrix.vertices[6] = -1.0f;
                GlMatrix.vertices[9] = 1.0f;
            }
            GlMatrix.vertices[1] = -1.0f;
            GlMatrix.vertices[4] = -1.0f;
            GlMatrix.vertices[7] = 1.0f;
            GlMatrix.vertices[10] = 1.0f;
            GlMatrix.vertexBuffer = GlUtil.toBuffer(GlMatrix.vertices);
        }
    }

    public static boolean isScreenOrientationChanged() {

        boolean isShuPing = isPortrait();
        boolean isChaged;

        if (isShuPing) {
            if (DeviceManager.receiverCode > DeviceManager.overlayCode) {
                isChaged = true;
                new StringBuilder("isScreenOriatationChaged_v2() 1,RECORD_WIDTH=").append(DeviceManager.receiverCode).append(",RECORD_HEIGHT=").append(DeviceManager.overlayCode).append(",isShuPing=").append(isShuPing).append(",isChaged=").append(isChaged);
                return isChaged;
            }
        } else {
            if (DeviceManager.receiverCode < DeviceManager.overlayCode) {
                isChaged = true;
                new StringBuilder("isScreenOriatationChaged_v2() 2,RECORD_WIDTH=").append(DeviceManager.receiverCode).append(",RECORD_HEIGHT=").append(DeviceManager.overlayCode).append(",isShuPing=").append(isShuPing).append(",isChaged=").append(isChaged);
                return isChaged;
            }
        }
        isChaged = false;
        return isChaged;
    }

    public static void forceGc() {
        System.gc();
        System.runFinalization();
    }

    public static boolean syncRecordWidth() {
        boolean hasChanged = false;
        if (DeviceManager.pendingValue != DeviceManager.appliedValue) {
            DeviceManager.appliedValue = DeviceManager.pendingValue;
            hasChanged = true;
        }

        return hasChanged;
    }

    public static boolean syncRecordSize() {
        boolean hasChanged = false;
        if (DeviceManager.pendingPort != DeviceManager.tipCount
                || DeviceManager.timeoutSeconds != DeviceManager.retryCount) {
            DeviceManager.tipCount = DeviceManager.pendingPort;
            DeviceManager.retryCount = DeviceManager.timeoutSeconds;
            hasChanged = true;
        }

        return hasChanged;
    }

    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
    }

    public Context getApplicationContext() {
        return baseContext;
    }

    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Display defaultDisplay =
                ((WindowManager) getInstance().getApplicationContext().getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        Point point = new Point();
        defaultDisplay.getRealSize(point);
        DeviceManager.modeCode = point.x;
        DeviceManager.selectedModeValue = point.y;
        new StringBuilder("onConfigurationChanged()  REALSIZE_WIDTH=").append(point.x).append(", REALSIZE_HEIGHT=").append(point.y);
        if (masterControlService != null) {
            masterControlService.restorePosition();
        }
    }

    public void onCreate() {
        super.onCreate();
        instance = this;
        initSdk(this);
    }

    public final void updateResolution() {
        int recordwidth;
        int recordheight;
        int[] screenInfo = new int[3];
        Display defaultDisplay = ((WindowManager) getApplicationContext().getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        DisplayMetrics outDisplayMetrics = new DisplayMetrics();
        defaultDisplay.getMetrics(outDisplayMetrics);
        int dpi = outDisplayMetrics.densityDpi;
        Point point = new Point();
        defaultDisplay.getRealSize(point);
        int pointx = point.x;
        int pointy = point.y;

        if (pointx > pointy) {
            recordwidth = 1280;
            recordheight = 720;
        } else {
            recordwidth = 1088;
            // scaled height rounded up to a multiple of 16
            recordheight = ((pointx * 1080 / pointy + 15) & -16);
        }

        if (isFixedResolution()) {
            if (isFixedResolution())
                recordwidth = Math.max(DeviceManager.pendingPort, DeviceManager.timeoutSeconds);
        }

        screenInfo[0] = recordwidth;

        if (isFixedResolution()) {
            if (isFixedResolution())
                recordheight = Math.min(DeviceManager.pendingPort, DeviceManager.timeoutSeconds);
        }

        screenInfo[1] = recordheight;
        screenInfo[2] = 1;

        boolean isShuPing = isPortrait();
        if (isShuPing) {
            DeviceManager.receiverCode = screenInfo[1];
            DeviceManager.overlayCode = screenInfo[0];
        } else {
            DeviceManager.receiverCode = screenInfo[0];
            DeviceManager.overlayCode = screenInfo[1];
        }
        DeviceManager.compatLevel = screenInfo[2];
        new StringBuilder("setResolutionSet_v2() RECORD_WIDTH=").append(DeviceManager.receiverCode).append(",RECORD_HEIGHT=").append(DeviceManager.overlayCode).append(",isShuPing=").append(isShuPing).append(",DEVICE_DPI_v2=").append(DeviceManager.compatLevel);
    }

    public final void initSdk(Context context) {
        new StringBuilder("init() context=").append(context);
        sdkInfo = new DebugLog(context);
        sdkInfo.init();
        baseContext = context;
        DebugLog.logDebug("ClientApplication", "FLAVOR=TffMobileSdk\nBUILD_TYPE=release\nVERSION_CODE=15\nVERSION_NAME=2.4.0.21\nVERSION_NAME=2019-08-29 14:32:35\ncompatible_id=" +
                "4\n" + "plugin_is_type=1\n" + "encoder_type=1\n");
        String obj = null;

        int screenInfo[] = new int[3];

        Display defaultDisplay =
                ((WindowManager) getInstance().getApplicationContext().getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

        DisplayMetrics outDisplayMetrics = new DisplayMetrics();
        defaultDisplay.getMetrics(outDisplayMetrics);

        Point point = new Point();
        defaultDisplay.getRealSize(point);
        screenInfo[0] = Math.max(point.x, point.y);
        screenInfo[1] = Math.min(point.x, point.y);
        screenInfo[2] = outDisplayMetrics.densityDpi;

        DeviceManager.modeCode = point.x;
        DeviceManager.selectedModeValue = point.y;
        DeviceManager.pollCount = 15;
        DeviceManager.receiverName = "2.4.0.21";
        DeviceManager.selectedName = Build.BRAND + " " + Build.MODEL;
        DeviceManager.compatName = Build.VERSION.RELEASE;
        DeviceManager.receiverCode = screenInfo[0];
        DeviceManager.overlayCode = screenInfo[1];
        DeviceManager.compatLevel = screenInfo[2];

        DebugLog.logVerbose("ClientApplication", "getDeviceInfo() info:DEVICE_DPI_v2=" + DeviceManager.compatLevel + "APP_VERSION_CODE=" +
                DeviceManager.pollCount + ",APP_VERSION_NAME=" + DeviceManager.receiverName + "\n" + "DEVICE_NAME=" + DeviceManager.selectedName + ",DEVICE_OS_VERSION=" + DeviceManager.compatName + "\n" + "RECORD_WIDTH=" +
                DeviceManager.receiverCode + ",RECORD_HEIGHT=" + DeviceManager.overlayCode + "\n");
        boolean isBigScreen = (getInstance().getApplicationContext().getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
        DeviceManager.largeScreen = isBigScreen;

        int hd_switch, screenon_switch, support_flag;
        hd_switch = TransmitPrefs.getInt("spkey_hd_switch");
        screenon_switch = TransmitPrefs.getInt("spkey_screenon_switch");
        support_flag = TransmitPrefs.getValue("spkey_support_acrossip_play", 0);

        if (hd_switch == 0) {
            TransmitPrefs.putValue("spkey_hd_switch", 1);
        }

        if (screenon_switch == 0)
            TransmitPrefs.putValue("spkey_screenon_switch", 2);

        SmallBallManager.setBallX(support_flag);

        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());
        builder.detectFileUriExposure();

        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wifiManager.getConnectionInfo();

        String localAddress;
        int ipAddress = info.getIpAddress();
        // the address is stored little-endian
        localAddress = (ipAddress & 0xff) + "." + (ipAddress >> 8 & 0xff) + "." + (ipAddress >> 16 & 0xff) + "." + (ipAddress >> 24 & 0xff);
        DeviceManager.modeLabel = obj = MainActivity.getCurrentSsid(getApplicationContext());
        if (localAddress != null) {
            obj = localAddress;
        }
        DeviceManager.overlayName = obj;
        if (DeviceManager.overlayName != null) {
            int lastDot = DeviceManager.overlayName.lastIndexOf(".");
            DeviceManager.lastTipIndex = Integer.parseInt(DeviceManager.overlayName.substring(lastDot + 1));
        }

        new StringBuilder("init() plugin_is_type=").append(1).append(",GlobalData.CURRENT_WIFI_SSID=").append(DeviceManager.modeLabel).append(",GlobalData.LOCAL_IP=").append(DeviceManager.overlayName).append(",GlobalData.LOCAL_IP_SUFFIX=").append(DeviceManager.lastTipIndex);
    }
}
