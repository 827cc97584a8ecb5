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
 * Static registry of ball entries keyed by "x_y", plus the ball's shared coordinates and size,
 * each guarded by its own lock.
 */
public final class SmallBallManager {
   public static int activeCount = 0;
   private static ConcurrentHashMap<String, PapaDevice> ballMap = new ConcurrentHashMap<>();
   private static Lock ballLock = new ReentrantLock();
   public static int ballWidth = 0;
   public static Lock widthLock = new ReentrantLock();
   private static int ballX = 0;
   public static Lock xLock = new ReentrantLock();
   private static int ballY = 0;
   public static Lock yLock = new ReentrantLock();
   public static int ballHeight = 0;
   public static int selectedMode = 0;

   public static int getBallCount() {
      ballLock.lock();
      int count = ballMap.size();
      ballLock.unlock();
      return count;
   }

   // Returns the balls ordered by their item index
   public static List<PapaDevice> getBalls() {
      List<PapaDevice> result = new ArrayList<>();
      ballLock.lock();
      int count = ballMap.size();

      // Output slot i takes the first entry whose itemIndex equals i. Indexes outside 0..count-1
      // and gaps are skipped, so the list can be shorter than the map.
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

   public static void updateBall(int x, int y, String name, int deviceType, int status, int lockState, int hostState, int itemIndex) {
      // The key is built from both coordinates, so updateBall with the same x and y overwrites the
      // existing entry in place.
      String key = x + "_" + y;
      ballLock.lock();
      PapaDevice papaDevice = ballMap.get(key);
      if (papaDevice == null) {
         papaDevice = new PapaDevice(x, y);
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

   public static int getBallY() {
      yLock.lock();
      int y = ballY;
      yLock.unlock();
      return y;
   }

   public static int getBallX() {
      xLock.lock();
      int x = ballX;
      xLock.unlock();
      return x;
   }

   public static void setBallY(int value) {
      yLock.lock();
      ballY = value;
      yLock.unlock();
   }

   public static void setBallX(int value) {
      xLock.lock();
      ballX = value;
      xLock.unlock();
   }

   public static boolean isValidIp(String value) {
      String validIpRegex = "^(([0-9]|[1-9][0-9]|1[0-9]{2}|2[0-4][0-9]|25[0-5])\\.){3}([0-9]|[1-9][0-9]|1[0-9]{2}|2[0-4][0-9]|25[0-5])$";
      Pattern ipRegex = Pattern.compile(validIpRegex);
      // Null or empty input returns false without running the pattern.
      return null != value && !"".equals(value) ? ipRegex.matcher(value).matches() : false;
   }
}
