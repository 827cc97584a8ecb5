/*
 * Keeps ball entries in a map keyed by the last two address bytes, rebuilt through updateBall and
 * cleared by clearBalls, and hands them out in itemIndex order through getBalls. All map access
 * runs under ballLock. Width, across-IP mode and connect retry count each have a getter and setter
 * behind a lock of their own, while other flags are bare public fields. isValidIp checks dotted
 * IPv4 text separately from the registry.
 */
package com.torsavel.mobile.common;

import com.torsavel.mobile.smallball.PapaDevice;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Pattern;

/**
 * Static registry of ball entries keyed by "ip3_ip4" (the last two bytes of each address), plus
 * shared connect and master-control values, several with a lock of their own.
 */
public final class SmallBallManager {
   public static int connectCancelled = 0;
   private static ConcurrentHashMap<String, PapaDevice> ballMap = new ConcurrentHashMap<>();
   private static Lock ballLock = new ReentrantLock();
   public static int ballWidth = 0;
   public static Lock widthLock = new ReentrantLock();
   private static int acrossIpMode = 0;
   public static Lock acrossIpLock = new ReentrantLock();
   private static int connectRetryCount = 0;
   public static Lock connectRetryLock = new ReentrantLock();
   public static int previewMode = 0;
   public static int previewAllowed = 0;

   public static int getBallCount() {
      ballLock.lock();
      int count = ballMap.size();
      ballLock.unlock();
      return count;
   }

   // Returns the balls ordered by their item index
   public static List<PapaDevice> getBalls() {
      // Built as a fresh list, so callers can change it without affecting the map.
      List<PapaDevice> result = new ArrayList<>();
      // The lock is held for the whole ordering pass, so updateBall and clearBalls cannot change
      // the map mid-scan.
      ballLock.lock();
      int count = ballMap.size();

      // For each index from 0 to size-1 the whole map is scanned for the first entry with that
      // itemIndex; entries whose index is out of range or repeated are left out, so indexes 0, 2
      // and 5 in a three-entry map give two balls.
      for(int i = 0; i < count; ++i) {
         Iterator<Map.Entry<String, PapaDevice>> iterator = ballMap.entrySet().iterator();

         while(iterator.hasNext()) {
            Map.Entry<String, PapaDevice> entry = iterator.next();
            PapaDevice target = entry.getValue();
            if (i == target.itemIndex) {
               result.add(entry.getValue());
               break;
            }
         }
      }

      ballLock.unlock();
      return result;
   }

   public static void clearBalls() {
      ballLock.lock();
      ballMap.clear();
      ballLock.unlock();
   }

   public static void updateBall(int ip3, int ip4, String name, int deviceType, int status, int lockState, int hostState, int itemIndex) {
      // The key is built from both address bytes, so updateBall with the same ip3 and ip4 overwrites
      // the existing entry in place.
      String key = ip3 + "_" + ip4;
      // The lock covers both the lookup and the put, so create-or-update happens as one step with
      // respect to other ballLock holders.
      ballLock.lock();
      PapaDevice papaDevice = ballMap.get(key);
      if (papaDevice == null) {
         papaDevice = new PapaDevice(ip3, ip4);
      }

      papaDevice.name = name;
      papaDevice.playDeviceType = deviceType;
      papaDevice.status = status;
      papaDevice.zkLock = lockState;
      papaDevice.zkHost = hostState;
      papaDevice.itemIndex = itemIndex;
      ballMap.put(key, papaDevice);
      ballLock.unlock();
   }

   public static int getBallWidth() {
      widthLock.lock();
      int width = ballWidth;
      widthLock.unlock();
      return width;
   }

   public static int getConnectRetryCount() {
      connectRetryLock.lock();
      int count = connectRetryCount;
      connectRetryLock.unlock();
      return count;
   }

   public static int getAcrossIpMode() {
      acrossIpLock.lock();
      int mode = acrossIpMode;
      acrossIpLock.unlock();
      return mode;
   }

   public static void setConnectRetryCount(int value) {
      connectRetryLock.lock();
      connectRetryCount = value;
      connectRetryLock.unlock();
   }

   public static void setAcrossIpMode(int value) {
      acrossIpLock.lock();
      acrossIpMode = value;
      acrossIpLock.unlock();
   }

   public static boolean isValidIp(String value) {
      String validIpRegex = "^(([0-9]|[1-9][0-9]|1[0-9]{2}|2[0-4][0-9]|25[0-5])\\.){3}([0-9]|[1-9][0-9]|1[0-9]{2}|2[0-4][0-9]|25[0-5])$";
      Pattern ipRegex = Pattern.compile(validIpRegex);
      // Null or empty input returns false before the matcher runs.
      return null != value && !"".equals(value) ? ipRegex.matcher(value).matches() : false;
   }
}
