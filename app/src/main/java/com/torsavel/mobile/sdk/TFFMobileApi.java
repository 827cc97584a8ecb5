/*
 * Exposes a singleton entry point that outside callers use to drive device discovery, connection,
 * screen mirroring and media playback. Most methods forward to the UdpService instance held by
 * ClientApplication, and they skip the call or return an error code when that service is null.
 * State shared between calls lives in DeviceManager's static fields: the Wi-Fi SSID, local IP,
 * selected device and pin code. Call init and startTffMobileService first, and call
 * updateDataWhenWifiConnected before isDeviceExisted or scanDevices so that the Wi-Fi data is
 * filled in.
 */
package com.torsavel.mobile.sdk;

import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;

import com.torsavel.mobile.util.TransmitPrefs;
import com.torsavel.mobile.bean.DeviceInfo;
import com.torsavel.mobile.util.DebugLog;
import com.torsavel.mobile.common.AppStatusManager;
import com.torsavel.mobile.common.DeviceManager;
import com.torsavel.mobile.common.SmallBallManager;
import com.torsavel.mobile.component.net.ServerController;
import com.torsavel.mobile.component.net.UdpService;
import com.torsavel.mobile.ui.ClientApplication;

import java.util.Collection;

public class TFFMobileApi {
    private static final String TAG = TFFMobileApi.class.getSimpleName();

    /**
     * Created lazily by getInstance, and guarded by lock_obj so that concurrent first calls still
     * build only one instance.
     */
    private static TFFMobileApi instance = null;
    private static Object lock_obj = new Object();

    /**
     * Holds the Handler last passed to scanDevices, and is replaced on every scan.
     */
    public Handler oemHandler;

    public static TFFMobileApi getInstance() {
        synchronized (lock_obj) {
            if (null == instance) {
                instance = new TFFMobileApi();
            }
        }
        return instance;
    }

    private TFFMobileApi() {

    }

    /**
     * Chooses how to read the SSID by API level: WifiManager below 27 and on 28,
     * ConnectivityManager extra info on 27, and the "unknown id" default on any level above 28.
     */
    private String getWIFISSID(Context context) {
        String ssid = "unknown id";

        if (Build.VERSION.SDK_INT < 27 || Build.VERSION.SDK_INT == 28) {
            WifiManager mWifiMgr = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

            assert mWifiMgr != null;
            WifiInfo info = mWifiMgr.getConnectionInfo();

            // From API 19 the surrounding quotes are removed, so "\"Home\"" becomes "Home"; below
            // 19 the SSID is returned exactly as reported.
            return Build.VERSION.SDK_INT < 19 ? info.getSSID() : info.getSSID().replace("\"", "");
        }

        if (Build.VERSION.SDK_INT == 27) {
            ConnectivityManager cm = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            assert cm != null;
            NetworkInfo networkInfo = cm.getActiveNetworkInfo();

            // If there is no active connection, or it has no extra info, the method falls through
            // to the "unknown id" default.
            if (networkInfo != null && networkInfo.isConnected()) {
                if (networkInfo.getExtraInfo() != null) {
                    return networkInfo.getExtraInfo().replace("\"", "");
                }
            }
        }
        return ssid;
    }

    /**
     * convert int ip to String ip
     *
     * @param ipInt
     */
    private String intToIp(int ipInt) {
        StringBuilder sb = new StringBuilder();
        sb.append(ipInt & 0xFF).append(".");
        sb.append((ipInt >> 8) & 0xFF).append(".");
        sb.append((ipInt >> 16) & 0xFF).append(".");
        sb.append((ipInt >> 24) & 0xFF);
        return sb.toString();
    }

    public void clearDevices() {
        DeviceManager.clearDevices();
    }

    /**
     * Returns 1 when the UDP service does not exist, and otherwise 0 right after sending, without
     * waiting for any reply.
     */
    public int connect(String ip) {
        if (null == ClientApplication.getInstance().udpService) {
            return 1;
        }
        ClientApplication.getInstance().udpService.sendConnectNoReply(ip);
        return 0;
    }

    /**
     * A leave message is sent only for type 0, but the selected device is cleared for every type
     * and 0 is always returned.
     */
    public int disconnect(String ip, int type) {
        if (type == 0 && null != ClientApplication.getInstance().udpService) {
            ClientApplication.getInstance().udpService.leave(ip);

        }
        DeviceManager.selectDevice(null);
        return 0;
    }

    public String getCurrentSelectedIp() {
        return DeviceManager.selectedIp;
    }

    public String getDevName(String ip) {
        return DeviceManager.getDeviceName(ip);
    }

    public Collection<DeviceInfo> getDevices() {
        return DeviceManager.getDeviceList();
    }

    /**
     * Maps the app status to a code: free 0, mirror 1, video 2, music 3, photo 4.
     */
    public int getMirrorStatus() {
        int status = 0;
        AppStatusManager.EnumAppStatus appStatus = AppStatusManager.getAppStatus();
        new StringBuilder("getMirrorStatus() enter. appStatus=").append(appStatus);
        if (AppStatusManager.EnumAppStatus.free == appStatus) {
            status = 0;
        } else if (AppStatusManager.EnumAppStatus.played_mirror == appStatus) {
            status = 1;
        } else if (AppStatusManager.EnumAppStatus.played_video == appStatus) {
            status = 2;
        } else if (AppStatusManager.EnumAppStatus.played_music == appStatus) {
            status = 3;
        } else if (AppStatusManager.EnumAppStatus.played_photo == appStatus) {
            status = 4;
        } else if (AppStatusManager.isPlayingAny()) {
            status = 10;
        } else if (AppStatusManager.isStopingAny()) {
            status = 11;
        }
        return status;
    }

    public String getWifiSsid() {
        new StringBuilder("getWifiSsid() enter. wifiSsid=").append(DeviceManager.wifiSsid);
        return DeviceManager.wifiSsid;
    }

    public int init(Context context) {
        ClientApplication.getInstance().initSdk(context);
        return 0;
    }

    /**
     * Returns 0 only when the device is known, both SSIDs are non-null and equal, and both device
     * names are non-null and equal.
     */
    public int isDeviceExisted(String ip, String wifiSsid, String devName) {
        int result = 0;

        String curWifiSsid = DeviceManager.wifiSsid;
        DeviceInfo deviceInfo = DeviceManager.getDeviceInfo(ip);

        new StringBuilder("isDeviceExisted() enter. ip=").append(ip).append("; wifiSsid=").append(wifiSsid).append("; devName=").append(devName).append("; curWifSsid=")
                .append(curWifiSsid);

        // The checks run in a fixed order and the first failure decides the code: unknown ip 1,
        // null SSID 2, SSID mismatch 3, null name 4, name mismatch 5.
        if (deviceInfo == null) {
            result = 1;
        } else {
            if (wifiSsid == null || curWifiSsid == null) {
                result = 2;
            } else {
                if (!wifiSsid.equals(curWifiSsid)) {
                    result = 3;
                } else {
                    String curDevName = deviceInfo.devname;
                    if (curDevName == null || devName == null) {
                        result = 4;
                    } else {
                        if (!curDevName.equals(devName)) {
                            result = 5;
                        } else {
                            result = 0;
                        }
                    }
                }
            }
        }

        return result;
    }

    public void pausePlay() {
        if (null != ClientApplication.getInstance().udpService) {
            ClientApplication.getInstance().udpService.sendMoviePause();
        }
    }

    public void resumePlay() {
        if (null != ClientApplication.getInstance().udpService) {
            ClientApplication.getInstance().udpService.sendMovieResume();
        }
    }

    public void scalePhoto(float x, float y, float scale) {
        if (null != ClientApplication.getInstance().udpService) {
            ClientApplication.getInstance().udpService.sendTransform(x, y, scale);
        }
    }

    /**
     * The handler is stored before the service check, so it is kept even when the scan cannot
     * start.
     */
    public void scanDevices(Handler oemHandler) {
        this.oemHandler = oemHandler;

        new StringBuilder("scanDevices() enter.udpService=").append(ClientApplication.getInstance().udpService).append("; oemHandler=").append(this.oemHandler);
        if (null == ClientApplication.getInstance().udpService) {
            DebugLog.log(5, "scanDevices() failed, ClientApplication.getInstance().udpService == null");
        } else {

            // In mode 0 the service searches for devices; in any other mode a direct connect
            // request goes to the last stored IP.
            if (SmallBallManager.getAcrossIpMode() == 0) {
                ClientApplication.getInstance().udpService.searchDevices();
            } else {

                // The connect retry count is reset so that this request starts a fresh series of
                // attempts.
                SmallBallManager.setConnectRetryCount(0);

                // When no IP has been stored, the empty default is passed on unchanged as the
                // target.
                String ip = TransmitPrefs.getValue("spkey_last_input_acrossip", "");
                ClientApplication.getInstance().udpService.sendConnectRequest(ip, 0);
            }
        }
    }

    public void seekMediaProgress(int progress) {
        if (null != ClientApplication.getInstance().udpService) {
            ClientApplication.getInstance().udpService.sendMoviePos(progress);
        }
    }

    public void setCurrentSelectedIp(String ip) {
        DeviceManager.selectDevice(ip);
        new StringBuilder("setCurrentSelectedIp() exit.after call setCurrentSelectedIp() ip=").append(DeviceManager.selectedIp);
    }

    /**
     * Type 0 lowers the volume, type 1 calls sendMovieVolumeAdd with 0, and type 2 passes value
     * through; any other type sends nothing.
     */
    public void setMediaVol(int type, int value) {
        new StringBuilder("setMediaVol() enter. type=").append(type).append("; vol=").append(value);
        if (null == ClientApplication.getInstance().udpService) {
            return;
        }
        if (0 == type) {
            ClientApplication.getInstance().udpService.sendMovieVolSub();
        } else if (1 == type) {
            ClientApplication.getInstance().udpService.sendMovieVolumeAdd(0);
        } else if (2 == type) {
            ClientApplication.getInstance().udpService.sendMovieVolumeAdd(value);
        }
    }

    public void setProjectionResultData(Intent data) {
        new StringBuilder("setProjectionResultData() enter. data=").append(data);
        if (null != ClientApplication.getInstance().udpService) {
            ClientApplication.getInstance().udpService.setProjectionIntent(data);
        }
        new StringBuilder("setProjectionResultData() exit. data=").append(data);
    }

    /**
     * The pin code is stored before the service check, so it is updated even when the method
     * returns 1.
     */
    public int startTffMirror(String ip, MediaProjection mediaProjection, int pinCode) {
        new StringBuilder("startTffMirror() enter.ip=").append(ip).append("; pinCode=").append(pinCode);
        DeviceManager.pinCode = pinCode;
        if (null == ClientApplication.getInstance().udpService) {
            return 1;
        }
        ClientApplication.getInstance().udpService.sendMirrorPlay(ip, mediaProjection);
        return 0;
    }

    public int startTffMobileService(Context context) {
        ClientApplication app = ClientApplication.getInstance();
        // The service is started and stopped through the application's own context, not the
        // context passed in.
        app.getApplicationContext().startService(new Intent(app.getApplicationContext(), UdpService.class));
        return 0;
    }

    /**
     * Returns 1 for an empty or null path or ip, 2 if the server fails to start for the path, 3 if
     * the UDP service is absent, and 0 once the play request is sent.
     */
    public int startTffMovie(int type, String ip, String path, int pinCode) {
        int result = 0;
        new StringBuilder("startTffMovie() enter.ip=").append(ip).append("; path=").append(path).append("; pinCode=").append(pinCode);
        DeviceManager.pinCode = pinCode;

        if ((null == path) || (path.length() <= 0) || (null == ip) || (ip.length() <= 0)) {
            result = 1;
        } else {
            // The server has to be running on the path before the play message goes out.
            if (!ServerController.getInstance().startServer(path)) {
                result = 2;
            } else {
                // Only the part after the last '/' is sent: "/sdcard/a.mp4" gives "a.mp4", and a
                // path with no '/' is sent whole.
                String imgName = path.substring(path.lastIndexOf('/') + 1);
                if (null == imgName || null == ClientApplication.getInstance().udpService) {
                    result = 3;
                } else {
                    ClientApplication.getInstance().udpService.sendMoviePlay(type, ip, imgName);

                    result = 0;
                }
            }
        }

        return result;
    }

    public void stopMediaProjection() {
        if (null != ClientApplication.getInstance().udpService) {
            ClientApplication.getInstance().udpService.stopMediaProjection();
        }
    }

    public void stopMirrorDecoder() {
        if (null != ClientApplication.getInstance().udpService) {
            ClientApplication.getInstance().udpService.stopRecording();
        }
    }

    public void stopServer() {
        ServerController ctl = ServerController.getInstance();
        new StringBuilder().append(TAG).append(" stopServer()");
        ctl.stopServer();
    }

    public int stopTffMirror() {
        if (null != ClientApplication.getInstance().udpService) {
            ClientApplication.getInstance().udpService.sendMirrorStop();
        }

        return 0;
    }

    public int stopTffMobileService(Context context) {
        ClientApplication app = ClientApplication.getInstance();
        app.getApplicationContext().stopService(new Intent(app.getApplicationContext(), UdpService.class));
        return 0;
    }

    public int stopTffMovie() {
        if (null != ClientApplication.getInstance().udpService) {
            ClientApplication.getInstance().udpService.sendMovieStop();
        }
        return 0;
    }

    /**
     * Derives the dotted local IP from WifiManager and stores it in DeviceManager together with
     * the SSID and the numeric last octet.
     */
    public void updateDataWhenWifiConnected(Context context) {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();

        int ipAddress = wifiInfo.getIpAddress();

        String localIp = intToIp(ipAddress);
        DeviceManager.wifiSsid = getWIFISSID(context);
        // The SSID is only a fallback here, because intToIp returns a non-null string.
        DeviceManager.wifiIp = localIp != null ? localIp : DeviceManager.wifiSsid;

        if (DeviceManager.wifiIp != null) {
            int index = DeviceManager.wifiIp.lastIndexOf(".");
            String suffix = DeviceManager.wifiIp.substring(index + 1);
            DeviceManager.localIpSuffix = Integer.parseInt(suffix);
        }

        new StringBuilder("updateDataWhenWifiConnected() exit. GlobalData.CURRENT_WIFI_SSID=").append(DeviceManager.wifiSsid).append(",GlobalData.LOCAL_IP=").append(DeviceManager.wifiIp).append(",GlobalData.LOCAL_IP_SUFFIX=")
                .append(DeviceManager.localIpSuffix);
    }

    /**
     * Clears the SSID, the device list and the selection, so isDeviceExisted then returns 1 or 2
     * until Wi-Fi data is refreshed.
     */
    public void updateDataWhenWifiDisconnected() {
        DeviceManager.wifiSsid = null;
        DeviceManager.clearDevices();
        DeviceManager.selectDevice(null);
    }
}
