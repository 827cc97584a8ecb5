/*
 * Holds the app's shared device state as static fields and tracks discovered receivers in a map
 * keyed by IP address. updateDevice adds or refreshes an entry and its response time,
 * removeExpiredDevices drops entries that have gone quiet, and selectDevice picks one and derives
 * the transfer mode from it. Most other lookups read the selected entry, with defaults when it is
 * absent. Separate locks guard the device map, the selected mode, the sequence counter and the
 * saved name, and the local IP shares AppStatusManager's lock. A main-thread style Handler turns
 * receiver messages into dialogs or toasts.
 */
package com.torsavel.mobile.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.widget.Toast;

import com.torsavel.mobile.util.ByteUtil;
import com.torsavel.mobile.util.TransmitPrefs;
import com.torsavel.mobile.base.DialogManager;
import com.torsavel.mobile.base.HandlerManager;
import com.torsavel.mobile.bean.DeviceInfo;
import com.torsavel.mobile.bean.DialogInfo;
import com.torsavel.mobile.bean.ResultHolder;
import com.torsavel.mobile.ui.ClientApplication;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public final class DeviceManager {
   public static Context appContext;
   private static Lock modeLock = new ReentrantLock();
   public static Lock deviceNameLock = new ReentrantLock();
   public static String phoneName;
   /**
    * Read and written only through getSelectedMode and setSelectedMode, both under modeLock.
    */
   private static byte selectedMode;
   public static int realHeight;
   public static byte modeFlag;
   public static int realWidth;
   public static boolean hostDialogShown;
   public static String wifiSsid;
   public static String selectedIp;
   public static boolean incompatibleTipDone;
   public static boolean initialized = false;
   public static String connectedIp = "0.0.0.0";
   public static ResultHolder nowPlaying = new ResultHolder();
   public static List<String> photoPaths = new ArrayList<>();
   public static int pinCode = 1;
   public static byte modeId = 0;
   public static int retryLimit = 0;
   public static int appliedRecordHeight = 0;
   public static int fixedRecordHeight = 0;
   public static int pingCount = 0;
   public static int appVersionCode = 0;
   public static int pollRounds = 0;
   public static int fixedRecordWidth = 0;
   public static int serverScreenShown = 0;
   public static String localIp = "0.0.0.0";
   public static Lock ipLock = new ReentrantLock();
   /**
    * Keyed by the device's IP string; a ConcurrentHashMap cannot hold a null key, so lookups
    * filter null first.
    */
   private static ConcurrentHashMap<String, DeviceInfo> devices = new ConcurrentHashMap<>();
   private static Lock devicesLock = new ReentrantLock();
   public static String lastTipDevName = null;
   public static int localIpSuffix = 0;
   public static int appliedRecordWidth = 0;
   public static Bitmap screenPicture = null;
   public static boolean tipShown = false;
   public static boolean ipChanged = false;
   public static boolean wifiConnected;
   public static byte compatFlag;
   public static int deviceDpi;
   public static String osVersion;
   public static boolean manualUpdateCheck;
   public static byte receiverFlag;
   public static int recordWidth;
   public static String appVersionName;
   public static boolean overlayEnabled;
   public static byte overlayFlag;
   public static int recordHeight;
   public static String wifiIp;
   public static int sequence = 0;
   // Compatible id of the selected receiver, cached when a device is chosen.
   public static byte selectedCompatibleId;
   public static int pendingValue;
   public static int appliedValue;
   public static boolean largeScreen;
   public static Lock sequenceLock = new ReentrantLock();

   /**
    * The no-argument Handler binds to the Looper of the thread that first initializes this class,
    * so messages run there.
    */
   public static Handler handler = new Handler() {
      @Override
      public final void handleMessage(Message msg) {
         super.handleMessage(msg);
         switch (msg.what) {
            case What.DIALOG_BY_RECEIVER:
               // Dialog info 3 is fetched, given the receiver's text as its title, queued, and
               // then the queue is asked to show the next dialog.
               DialogInfo dialogInfo = DialogManager.getDialogInfo(3);
               if (dialogInfo != null) {
                  dialogInfo.title = (String)msg.obj;
                  DialogManager.enqueueDialog(dialogInfo);
                  DialogManager.dispatchNextDialog();
               }
               break;
            case What.TOAST_BY_RECEIVER:
               // Concatenating with "" turns a null obj into the text "null" instead of throwing
               // on a cast.
               Toast.makeText(ClientApplication.getInstance().getApplicationContext(), "" + msg.obj, Toast.LENGTH_SHORT).show();
               break;
         }
      }
   };

   public static byte getSelectedMode() {
      modeLock.lock();
      byte mode = selectedMode;
      modeLock.unlock();
      return mode;
   }

   public static byte getHighBits(byte value) {
      // Masking with 255 first stops sign extension, so the result is always 0 to 3; for 0xC5
      // (197) it gives 3, where the unmasked byte -59 shifted by 6 would give -1.
      return (byte)((value & 255) >> 6);
   }

   public static byte getBit(byte source, int position) {
      // Positions outside 0..7 give 0; otherwise the bit is shifted down and isolated, so source
      // 0b101 at position 2 gives 1.
      return position > 7 || position < 0 ? (byte)0 : (byte)(source >> position & 1);
   }

   public static int nextSequence() {
      int result = 0;
      sequenceLock.lock();
      ++sequence;
      // The counter wraps after 1000: from 1000 it goes to 1001, is reset and returns 0, so values
      // run 1..1000 and then 0.
      if (1000 < sequence) {
         sequence = 0;
      }

      result = sequence;
      sequenceLock.unlock();
      return result;
   }

   public static DeviceInfo getDeviceInfo(String key) {
      DeviceInfo device = null;
      // Null or empty keys return null without touching the map, since ConcurrentHashMap.get
      // rejects a null key.
      if (key != null && !key.isEmpty()) {
         devicesLock.lock();
         int size = devices.size();
         devicesLock.unlock();
         if (size > 0) {
            devicesLock.lock();
            device = devices.get(key);
            devicesLock.unlock();
         }
      }

      return device;
   }

   public static String getLocalIp() {
      String ip;
      // Uses AppStatusManager.lock rather than ipLock, matching setLocalIp, so both must keep
      // using the same lock.
      AppStatusManager.lock.lock();
      ip = localIp;
      AppStatusManager.lock.unlock();
      return ip;
   }

   public static void saveDeviceName(String name) {
      deviceNameLock.lock();
      TransmitPrefs.putValue("spkey_mobile_devname", name);
      deviceNameLock.unlock();
   }

   /**
    * The stored name is read and possibly truncated under deviceNameLock, so a concurrent
    * saveDeviceName cannot interleave.
    */
   public static String getSavedDeviceName() {
      byte[] truncated = new byte[48];
      deviceNameLock.lock();
      String name = TransmitPrefs.getString("spkey_mobile_devname");
      if ("".equals(name)) {
         // An empty stored name falls back to the brand and model, for example "Brand Model".
         name = Build.BRAND + " " + Build.MODEL;
      }

      // Names longer than 48 bytes are cut to at most 48 bytes, before a character that the cut
      // would split
      byte[] bytes = name.getBytes();
      if (bytes.length > 48) {
         int end = 48;
         while (end > 0 && (bytes[end] & 0xC0) == 0x80) end--;
         System.arraycopy(bytes, 0, truncated, 0, end);
         name = (new String(truncated)).trim();
      }

      deviceNameLock.unlock();
      return name;
   }

   public static String formatDeviceName(String ip) {
      DeviceInfo device = getDeviceInfo(ip);
      // Gives "name(ip)" for a known named device and the bare ip otherwise.
      return device != null && device.devname != null ? device.devname + "(" + ip + ")" : ip;
   }

   public static String getDeviceName(String ip) {
      DeviceInfo device = getDeviceInfo(ip);
      String name;
      if (device != null && device.devname != null) {
         name = device.devname + "(" + ip + ")";
      } else {
         // If the device is unknown, this falls back to this phone's name and the selected address
         // rather than the address that was asked for.
         name = phoneName + "(" + selectedIp + ")";
      }

      // A refresh request is sent only when the resulting label differs from the last one, so
      // repeated calls for the same label send nothing.
      if (!name.equals(lastTipDevName)) {
         lastTipDevName = name;
         if (ClientApplication.getInstance().udpService != null) {
            // Across-IP mode 0 asks for the whole device list; any other mode asks the selected
            // address directly for its info.
            if (SmallBallManager.getAcrossIpMode() == 0) {
               StringBuilder listMessage = new StringBuilder("getDeviceName() before call udpService.getDeviceList() lastTipDevName=");
               listMessage.append(lastTipDevName);
               listMessage.append(",devname=");
               listMessage.append(name);
               listMessage.append(",CURRENT_SELECTED_IP=");
               listMessage.append(selectedIp);
               ClientApplication.getInstance().udpService.requestDeviceList();
            } else {
               StringBuilder infoMessage = new StringBuilder("getDeviceName() before call udpService.sendGetDeviceInfoCmd() lastTipDevName=");
               infoMessage.append(lastTipDevName);
               infoMessage.append(",devname=");
               infoMessage.append(name);
               infoMessage.append(",CURRENT_SELECTED_IP=");
               infoMessage.append(selectedIp);
               ClientApplication.getInstance().udpService.sendGetDeviceInfo(selectedIp);
            }
         }
      }

      return name;
   }

   public static Collection<DeviceInfo> getDeviceList() {
      devicesLock.lock();
      // The lock covers only fetching the values view; callers iterate the live, weakly consistent
      // view afterwards without the lock.
      Collection<DeviceInfo> deviceList = devices.values();
      devicesLock.unlock();
      return deviceList;
   }

   public static void clearDevices() {
      devicesLock.lock();
      devices.clear();
      devicesLock.unlock();
   }

   public static int getDeviceCount() {
      devicesLock.lock();
      int count = devices.size();
      devicesLock.unlock();
      return count;
   }

   /**
    * Returns 1 when the currently selected device was among those removed, so the caller knows to
    * choose again, and 0 otherwise.
    */
   public static int removeExpiredDevices() {
      int needReselect = 0;
      long currentTime = System.currentTimeMillis();
      devicesLock.lock();
      Collection<DeviceInfo> deviceList = devices.values();
      devicesLock.unlock();
      if (deviceList != null) {
         Iterator<DeviceInfo> iterator = deviceList.iterator();

         // Removing from the map while iterating its values view is allowed for ConcurrentHashMap
         // and raises no ConcurrentModificationException.
         while(iterator.hasNext()) {
            DeviceInfo device = iterator.next();
            long elapsed = currentTime - device.responseTime;
            // Timeout in seconds: 10 when unset, never below 4
            byte configuredTimeout = device.androidDeviceConnectTimeOut;
            byte timeout;
            if (configuredTimeout != 0) {
               timeout = configuredTimeout;
            } else {
               timeout = 10;
            }

            byte effectiveTimeout = timeout;
            if (4 > timeout) {
               effectiveTimeout = 4;
            }

            // With the timeout byte at 0 the limit is 10000 ms; at 2 it is raised to 4000 ms; at
            // 15 it stays 15000 ms; a negative byte also becomes 4000 ms.
            if (elapsed > effectiveTimeout * 1000) {
               devicesLock.lock();
               devices.remove(device.ip);
               devicesLock.unlock();
               Message msg = Message.obtain();
               msg.what = What.MSG_DEVICE_REMOVED;
               msg.obj = device.ip;
               // Each removed device posts its own MSG_DEVICE_REMOVED message carrying its ip.
               HandlerManager.getInstance().sendMessage(msg);
               if (selectedIp != null && device.ip != null && device.ip.equals(selectedIp)) {
                  needReselect = 1;
               }
            }
         }
      }

      return needReselect;
   }

   public static void updateDevice(String devname, String ip, long responseTime, byte isUsePinCode, byte receiverConfig, byte receiverType, byte compatibleId, byte androidDeviceConnectTimeOut, int protocolConfig) {
      devicesLock.lock();
      // Get-or-create: an unknown ip gets a new DeviceInfo, and every field is then overwritten
      // from the arguments.
      DeviceInfo device = devices.get(ip);
      devicesLock.unlock();
      if (device == null) {
         device = new DeviceInfo(ip, responseTime);
      }

      if (devname != null && !devname.isEmpty()) {
         devname = devname;
      } else {
         // An empty name is stored as null, so formatDeviceName and getDeviceName show the bare
         // address for it.
         devname = null;
      }

      // Refreshing responseTime is what keeps the entry alive in removeExpiredDevices.
      device.responseTime = responseTime;
      device.devname = devname;
      device.isUsePinCode = isUsePinCode;
      device.receiverConfig = receiverConfig;
      // A device not using a PIN gets PINCODE 0; otherwise it gets the device's INI_PINCODE.
      device.PINCODE = isUsePinCode == 0 ? 0 : device.INI_PINCODE;
      device.receiverType = receiverType;
      device.compatibleId = compatibleId;
      device.androidDeviceConnectTimeOut = androidDeviceConnectTimeOut;
      device.protocolConfig = protocolConfig;
      devicesLock.lock();
      devices.put(ip, device);
      devicesLock.unlock();
   }

   public static void selectDevice(String ip) {
      selectedIp = ip;
      // The choice is persisted under spkey_last_selected_ip before the mode is worked out.
      TransmitPrefs.putValue("spkey_last_selected_ip", ip);
      DeviceInfo device = getDeviceInfo(ip);
      byte mode = 0;
      if (device != null) {
         // The mode is bit 0 of the first byte ByteUtil produces from protocolConfig; an unknown
         // ip leaves it 0.
         mode = getBit(ByteUtil.intToBytes(device.protocolConfig)[0], 0);
      }

      // Across-IP mode 1 forces mode 1 whatever the device reports.
      if (1 == SmallBallManager.getAcrossIpMode()) {
         mode = 1;
      }

      setSelectedMode(mode);
   }

   public static void setSelectedMode(byte mode) {
      modeLock.lock();
      selectedMode = mode;
      modeLock.unlock();
   }

   public static byte getLowTwoBits(byte value) {
      // Keeps bits 0 and 1, giving 0 to 3; 0xC5 gives 1.
      return (byte)(value & 3);
   }

   public static byte getLowSixBits(byte value) {
      // Keeps the six bits below the two getHighBits reads, so 0xC5 (11000101) splits into high 3
      // and low 5.
      return (byte)(value & 63);
   }

   public static void setLocalIp(String ip) {
      AppStatusManager.lock.lock();
      localIp = ip;
      AppStatusManager.lock.unlock();
   }

   public static byte getCompatibleId() {
      DeviceInfo device = getDeviceInfo(selectedIp);
      // With no selected device the id defaults to 4, which supportsNewProtocol treats as the old
      // protocol.
      return device != null ? device.compatibleId : 4;
   }

   public static byte getReceiverType() {
      DeviceInfo device = getDeviceInfo(selectedIp);
      return device != null ? device.receiverType : 0;
   }

   public static boolean supportsNewProtocol() {
      // True only for ids above 4, so an unknown selected device gives false.
      return getCompatibleId() > 4;
   }

   public static int checkFloatPermission() {
      boolean denied = false;
      // Below API 23 overlay drawing needs no runtime grant, so denied stays false and the method
      // returns 0.
      if (Build.VERSION.SDK_INT >= 23) {
         if (!Settings.canDrawOverlays(ClientApplication.getInstance().getApplicationContext())) {
            denied = true;
         } else {
            denied = false;
         }
      }

      // The stored value is the inverse of the return: 1 in prefs means granted, while the method
      // returns 1 when denied.
      TransmitPrefs.putValue("spkey_has_float_permission", denied ? 0 : 1);
      return denied ? 1 : 0;
   }
}
