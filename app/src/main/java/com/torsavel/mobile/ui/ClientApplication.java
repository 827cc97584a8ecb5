/*
 * On creation, the application stores itself as the shared instance. It then fills DeviceManager's
 * static fields with display size, density, device identity and Wi-Fi address, and writes default
 * preference values. The static helpers then derive capture dimensions from the display's real
 * size. fillScreenInfo picks a width, height and dpi; initScreenParams copies them into
 * DeviceManager and reshapes the GlMatrix quad; updateResolution offers a fixed-size alternative.
 * Every display and Wi-Fi lookup goes through getApplicationContext, which returns the context
 * saved by initSdk, so these helpers rely on onCreate having run first.
 */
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
    /**
     * Set to this in onCreate; getInstance only builds a bare object if it is called earlier, and
     * that object's baseContext stays null until initSdk runs on it.
     */
    private static ClientApplication instance;

    public static boolean showDocWarning = true;
    /**
     * Always the squared ratio of short to long capture side after initScreenParams, for example
     * 864²/1920² ≈ 0.2025 for a 1920x864 capture.
     */
    private static float scaleFactor = 1.0f;
    public DebugLog debugLog;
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

    /**
     * Returns the object registered in onCreate; the fallback constructor does not attach a
     * context, so display lookups through it would find no context.
     */
    public static ClientApplication getInstance() {
        if (instance == null) {
            instance = new ClientApplication();
        }
        return instance;
    }

    /**
     * Writes capture width, height and dpi into screenInfo[0], [1] and [2], so the caller must
     * pass at least three slots. Tiers are chosen by total pixel count rather than by each side,
     * so a 2000x1000 display (2,000,000 px, below 1920x1080's 2,073,600) falls into the 1280 tier.
     */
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

        // Long side over short side, so the ratio is at least 1 and orientation does not matter.
        float aspectRatio = Math.max(pointx, pointy) * 1.0f / Math.min(pointx, pointy);
        int recordwidth;
        int recordheight;
        if (pointx * pointy >= 1920 * 1080) {
            // When selectedCompatibleId is above 1, the display's shape is kept. Wider than 16:9
            // fixes the width, so 2400x1080 (ratio 2.22) gives 1920x864. Otherwise the height is
            // fixed, so 1920x1200 (ratio 1.6) gives 1728x1080. Without it, the tier's plain 16:9
            // size is used.
            if (DeviceManager.selectedCompatibleId > 1) {
                if (aspectRatio > 16.0f / 9) {
                    recordwidth = 1920;
                    recordheight = (int) (recordwidth / aspectRatio);
                } else {
                    recordheight = 1080;
                    recordwidth = (int) (recordheight * aspectRatio);
                }
            } else {
                recordwidth = 1920;
                recordheight = 1080;
            }
        } else if (pointx * pointy >= 1280 * 720) {
            if (DeviceManager.selectedCompatibleId > 1) {
                if (aspectRatio > 16.0f / 9) {
                    recordwidth = 1280;
                    recordheight = (int) (recordwidth / aspectRatio);
                } else {
                    recordheight = 720;
                    recordwidth = (int) (recordheight * aspectRatio);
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

    /**
     * Stores the fillScreenInfo result in DeviceManager, swapping width and height when compatFlag
     * is 1. It then rewrites four corner entries of GlMatrix.vertices and rebuilds vertexBuffer
     * from the edited array.
     */
    public static void initScreenParams() {

        DebugLog.getCallerTag(2);

        int[] screenInfo = new int[3];
        fillScreenInfo(screenInfo);
        DeviceManager.deviceDpi = screenInfo[2];

        // Either branch yields short²/long²: with compatFlag 1, width is the short side; otherwise
        // height is. For example, a 1920x864 capture gives 746496/3686400 ≈ 0.2025.
        if (DeviceManager.compatFlag == 1) {
            DeviceManager.recordWidth = screenInfo[1];
            DeviceManager.recordHeight = screenInfo[0];
            scaleFactor = DeviceManager.recordWidth * 1.0f * DeviceManager.recordWidth /
                    DeviceManager.recordHeight / DeviceManager.recordHeight;
        } else {
            DeviceManager.recordWidth = screenInfo[0];
            DeviceManager.recordHeight = screenInfo[1];
            scaleFactor = DeviceManager.recordHeight * 1.0f * DeviceManager.recordHeight /
                    DeviceManager.recordWidth / DeviceManager.recordWidth;
        }

        // With compatFlag 1, indices 0, 3, 6 and 9 are set to ±1, and below Android M indices 1,
        // 4, 7 and 10 shrink to ±scaleFactor. Without compatFlag the two index groups swap roles.
        // From M on, all eight entries are ±1.
        if (DeviceManager.compatFlag == 1) {
            GlMatrix.vertices[0] = -1.0f;
            GlMatrix.vertices[3] = 1.0f;
            GlMatrix.vertices[6] = -1.0f;
            GlMatrix.vertices[9] = 1.0f;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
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
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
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

    /**
     * True when the stored record size no longer fits the current orientation: portrait with width
     * above height, or landscape with width below height. Equal sides never count as changed.
     */
    public static boolean isScreenOrientationChanged() {

        boolean portrait = isPortrait();
        boolean changed;

        if (portrait) {
            if (DeviceManager.recordWidth > DeviceManager.recordHeight) {
                changed = true;
                new StringBuilder("isScreenOriatationChaged_v2() 1,RECORD_WIDTH=").append(DeviceManager.recordWidth).append(",RECORD_HEIGHT=").append(DeviceManager.recordHeight).append(",isShuPing=").append(portrait).append(",isChaged=").append(changed);
                return changed;
            }
        } else {
            if (DeviceManager.recordWidth < DeviceManager.recordHeight) {
                changed = true;
                new StringBuilder("isScreenOriatationChaged_v2() 2,RECORD_WIDTH=").append(DeviceManager.recordWidth).append(",RECORD_HEIGHT=").append(DeviceManager.recordHeight).append(",isShuPing=").append(portrait).append(",isChaged=").append(changed);
                return changed;
            }
        }
        changed = false;
        return changed;
    }

    public static void forceGc() {
        System.gc();
        System.runFinalization();
    }

    /**
     * Copies DeviceManager.pendingValue into appliedValue and returns true only when they
     * differed, so a repeat call with no new pending value returns false.
     */
    public static boolean syncRecordWidth() {
        boolean hasChanged = false;
        if (DeviceManager.pendingValue != DeviceManager.appliedValue) {
            DeviceManager.appliedValue = DeviceManager.pendingValue;
            hasChanged = true;
        }

        return hasChanged;
    }

    /**
     * Same pattern for both dimensions: if either fixed size differs from the applied one, both
     * are copied and true is returned.
     */
    public static boolean syncRecordSize() {
        boolean hasChanged = false;
        if (DeviceManager.fixedRecordWidth != DeviceManager.appliedRecordWidth
                || DeviceManager.fixedRecordHeight != DeviceManager.appliedRecordHeight) {
            DeviceManager.appliedRecordWidth = DeviceManager.fixedRecordWidth;
            DeviceManager.appliedRecordHeight = DeviceManager.fixedRecordHeight;
            hasChanged = true;
        }

        return hasChanged;
    }

    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
    }

    /**
     * Returns the context saved by initSdk instead of the framework's own, so it is null until
     * initSdk has run on this object.
     */
    public Context getApplicationContext() {
        return baseContext;
    }

    /**
     * After a rotation or other configuration change, refreshes DeviceManager.realWidth and
     * realHeight from the display's real size. Then, if a master control service is attached, asks
     * it to restore its position.
     */
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Display defaultDisplay =
                ((WindowManager) getInstance().getApplicationContext().getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        Point point = new Point();
        defaultDisplay.getRealSize(point);
        DeviceManager.realWidth = point.x;
        DeviceManager.realHeight = point.y;
        new StringBuilder("onConfigurationChanged()  REALSIZE_WIDTH=").append(point.x).append(", REALSIZE_HEIGHT=").append(point.y);
        if (masterControlService != null) {
            masterControlService.restorePosition();
        }
    }

    public void onCreate() {
        super.onCreate();
        // instance must be set before initSdk, because initSdk reaches the display through
        // getInstance().
        instance = this;
        initSdk(this);
    }

    /**
     * Landscape displays get 1280x720; portrait ones get 1088 by the real width scaled to a 1080
     * height, so 1080x2340 gives 1080*1080/2340 = 498, then (498+15)&-16 = 512. In
     * fixed-resolution mode both values become the larger and smaller of the fixed sizes.
     * DeviceManager then gets the short side as width in portrait, and deviceDpi is set to 1.
     */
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
                recordwidth = Math.max(DeviceManager.fixedRecordWidth, DeviceManager.fixedRecordHeight);
        }

        screenInfo[0] = recordwidth;

        if (isFixedResolution()) {
            if (isFixedResolution())
                recordheight = Math.min(DeviceManager.fixedRecordWidth, DeviceManager.fixedRecordHeight);
        }

        screenInfo[1] = recordheight;
        screenInfo[2] = 1;

        // Orientation comes from the resource configuration, not from comparing pointx and pointy,
        // so the landscape/portrait choice above and this swap are decided separately.
        boolean portrait = isPortrait();
        if (portrait) {
            DeviceManager.recordWidth = screenInfo[1];
            DeviceManager.recordHeight = screenInfo[0];
        } else {
            DeviceManager.recordWidth = screenInfo[0];
            DeviceManager.recordHeight = screenInfo[1];
        }
        DeviceManager.deviceDpi = screenInfo[2];
        new StringBuilder("setResolutionSet_v2() RECORD_WIDTH=").append(DeviceManager.recordWidth).append(",RECORD_HEIGHT=").append(DeviceManager.recordHeight).append(",isShuPing=").append(portrait).append(",DEVICE_DPI_v2=").append(DeviceManager.deviceDpi);
    }

    /**
     * Creates the debug log and saves context as baseContext before any lookup, since
     * getApplicationContext returns that field. It then fills DeviceManager with display, version
     * and device details, seeds preferences, and records the Wi-Fi SSID and address.
     */
    public final void initSdk(Context context) {
        new StringBuilder("init() context=").append(context);
        debugLog = new DebugLog(context);
        debugLog.init();
        baseContext = context;
        DebugLog.logDebug("ClientApplication", "FLAVOR=TffMobileSdk\nBUILD_TYPE=release\nVERSION_CODE=15\nVERSION_NAME=2.4.0.21\nVERSION_NAME=2019-08-29 14:32:35\ncompatible_id=" +
                "4\n" + "plugin_is_type=1\n" + "encoder_type=1\n");
        String localIp = null;

        int screenInfo[] = new int[3];

        Display defaultDisplay =
                ((WindowManager) getInstance().getApplicationContext().getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

        DisplayMetrics outDisplayMetrics = new DisplayMetrics();
        defaultDisplay.getMetrics(outDisplayMetrics);

        Point point = new Point();
        defaultDisplay.getRealSize(point);
        // The long side becomes recordWidth and the short side recordHeight whatever the current
        // orientation, while realWidth and realHeight keep the display's own order.
        screenInfo[0] = Math.max(point.x, point.y);
        screenInfo[1] = Math.min(point.x, point.y);
        screenInfo[2] = outDisplayMetrics.densityDpi;

        DeviceManager.realWidth = point.x;
        DeviceManager.realHeight = point.y;
        DeviceManager.appVersionCode = 15;
        DeviceManager.appVersionName = "2.4.0.21";
        DeviceManager.phoneName = Build.BRAND + " " + Build.MODEL;
        DeviceManager.osVersion = Build.VERSION.RELEASE;
        DeviceManager.recordWidth = screenInfo[0];
        DeviceManager.recordHeight = screenInfo[1];
        DeviceManager.deviceDpi = screenInfo[2];

        DebugLog.logVerbose("ClientApplication", "getDeviceInfo() info:DEVICE_DPI_v2=" + DeviceManager.deviceDpi + "APP_VERSION_CODE=" +
                DeviceManager.appVersionCode + ",APP_VERSION_NAME=" + DeviceManager.appVersionName + "\n" + "DEVICE_NAME=" + DeviceManager.phoneName + ",DEVICE_OS_VERSION=" + DeviceManager.osVersion + "\n" + "RECORD_WIDTH=" +
                DeviceManager.recordWidth + ",RECORD_HEIGHT=" + DeviceManager.recordHeight + "\n");
        // Counts as large when the screen layout size class is LARGE or above.
        boolean isBigScreen = (getInstance().getApplicationContext().getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
        DeviceManager.largeScreen = isBigScreen;

        int hd_switch, screenon_switch, support_flag;
        hd_switch = TransmitPrefs.getInt("spkey_hd_switch");
        screenon_switch = TransmitPrefs.getInt("spkey_screenon_switch");
        support_flag = TransmitPrefs.getValue("spkey_support_acrossip_play", 0);

        // A stored value of 0 for the HD switch is replaced by 1, and a stored 0 for the screen-on
        // switch by 2.
        if (hd_switch == 0) {
            TransmitPrefs.putValue("spkey_hd_switch", 1);
        }

        if (screenon_switch == 0)
            TransmitPrefs.putValue("spkey_screenon_switch", 2);

        // The across-IP support flag read above, defaulting to 0, is passed on unchanged.
        SmallBallManager.setAcrossIpMode(support_flag);

        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());
        builder.detectFileUriExposure();

        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wifiManager.getConnectionInfo();

        String localAddress;
        int ipAddress = info.getIpAddress();
        // the address is stored little-endian
        localAddress = (ipAddress & 0xff) + "." + (ipAddress >> 8 & 0xff) + "." + (ipAddress >> 16 & 0xff) + "." + (ipAddress >> 24 & 0xff);
        // The SSID goes to wifiSsid. localIp briefly holds it too, but localAddress is a
        // concatenated string and never null, so the dotted address always replaces it.
        DeviceManager.wifiSsid = localIp = MainActivity.getCurrentSsid(getApplicationContext());
        if (localAddress != null) {
            localIp = localAddress;
        }
        DeviceManager.wifiIp = localIp;
        if (DeviceManager.wifiIp != null) {
            int lastDot = DeviceManager.wifiIp.lastIndexOf(".");
            DeviceManager.localIpSuffix = Integer.parseInt(DeviceManager.wifiIp.substring(lastDot + 1));
        }

        new StringBuilder("init() plugin_is_type=").append(1).append(",GlobalData.CURRENT_WIFI_SSID=").append(DeviceManager.wifiSsid).append(",GlobalData.LOCAL_IP=").append(DeviceManager.wifiIp).append(",GlobalData.LOCAL_IP_SUFFIX=").append(DeviceManager.localIpSuffix);
    }
}
