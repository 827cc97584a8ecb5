/*
 * Wraps WifiManager to look up saved networks by SSID, build a WPA-PSK configuration, add and
 * enable a network with top priority, remove a saved network, and switch Wi-Fi on. The manager and
 * a connection-info snapshot are taken once in the constructor. SSIDs are matched both bare and
 * wrapped in double quotes, because saved configurations may hold either form. addAndEnableNetwork
 * takes a configuration such as the one getOrCreateConfiguration builds, and adds it only when no
 * saved network matches its SSID.
 */
package com.torsavel.mobile.util;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;

import java.util.List;

public final class WifiAdmin {
  String tag  = "WifiAdmin";
  private WifiInfo        wifiInfo;
  private WifiManager     wifiManager;

  // 构造器
  public WifiAdmin(Context context) {
    // 取得WifiManager对象
    wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
    // 取得WifiInfo对象
    wifiInfo = wifiManager.getConnectionInfo();
  }

  // 判断是否存在指定的SSID
  private WifiConfiguration findConfiguredNetwork(String ssid) {
    DebugLog.logFormat(tag, "start check IsExsits  param_ssid = " + ssid);
    List<WifiConfiguration> list = wifiManager.getConfiguredNetworks();
    // A null list is treated as no match. The first saved config whose SSID equals the argument,
    // or the argument wrapped in quotes, is returned; so X matches saved X or "X".
    if (list != null) {
      for (WifiConfiguration config : list) {
        if (config.SSID.equals(ssid) || config.SSID.equals("\"" + ssid + "\"")) {
          DebugLog.logFormat(tag, "IsExsits  ssid = " + config.SSID);
          return config;
        }
      }
    }
    return null;
  }

  public int getWifiState() {
    return wifiManager.getWifiState();
  }

  /**
   * Tries the quoted form first, then the bare form; returns null when neither is saved.
   */
  public WifiConfiguration getConfiguration(String ssid) {
    WifiConfiguration tempConfig = this.findConfiguredNetwork("\"" + ssid + "\"");
    if (tempConfig != null) {
      DebugLog.logFormat(tag, "wifi已保存，直接返回：tempConfig.networkId = " + tempConfig.networkId
          + ", enableNetwork = " + ssid);
      return tempConfig;
    } else {
      tempConfig = this.findConfiguredNetwork(ssid);
      if (tempConfig != null) {
        DebugLog.logFormat(tag, "wifi已保存，直接返回：tempConfig.networkId = " + tempConfig.networkId
            + ", enableNetwork = " + ssid);
        return tempConfig;
      }
    }
    return null;
  }

  /**
   * With addQuote the SSID is wrapped in quotes for both the lookup and the new config. A matching
   * saved config is returned as is; otherwise a new WPA-PSK config is built that has not yet been
   * added to the system.
   */
  public WifiConfiguration getOrCreateConfiguration(String ssid, String passwd, boolean addQuote) {
    String targetSsid = ssid;
    if (addQuote) {
      targetSsid = "\"" + ssid + "\"";
    }

    WifiConfiguration tempConfig = this.findConfiguredNetwork(targetSsid);

    if (tempConfig != null) {
      DebugLog.logFormat(tag, "wifi已保存，直接返回：tempConfig.networkId = " + tempConfig.networkId
          + ", enableNetwork = " + targetSsid);
      return tempConfig;
    } else {
      DebugLog.logFormat(tag, "未保存 , ssid = " + targetSsid);
    }

    WifiConfiguration wcg = new WifiConfiguration();
    // The allowed-setting bitsets are cleared before the wanted bits are set.
    wcg.allowedAuthAlgorithms.clear();
    wcg.allowedGroupCiphers.clear();
    wcg.allowedKeyManagement.clear();
    wcg.allowedPairwiseCiphers.clear();
    wcg.allowedProtocols.clear();
    wcg.SSID = targetSsid;
    // The passphrase is wrapped in quotes, the form WifiConfiguration expects for an ASCII
    // passphrase.
    wcg.preSharedKey = "\"" + passwd + "\"";
    wcg.hiddenSSID = true;
    wcg.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
    wcg.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
    wcg.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
    wcg.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
    wcg.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
    wcg.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
    wcg.status = WifiConfiguration.Status.ENABLED;
    return wcg;
  }

  // 打开Wifi
  public void enableWifi() {
    // 如果没有开启,则开启Wifi
    if (!wifiManager.isWifiEnabled()) {
      wifiManager.setWifiEnabled(true);
    }
  }
  
  /**
   * Sets cfg.priority one above the highest saved priority: saved priorities 0, 3 and 7 give 8,
   * and none saved gives 1.
   */
  public boolean addAndEnableNetwork(WifiConfiguration cfg) {
    boolean ret = false;
    int priority = cfg.priority;
    // 手动加最高优先级
    int topPriority = 0;

    if (null == wifiManager.getConfiguredNetworks()) {
      topPriority = 0;
    } else {
      for (WifiConfiguration wifiConfiguration : wifiManager.getConfiguredNetworks()) {
        DebugLog.logFormat(tag, "wifiConfiguration.ssid = " + wifiConfiguration.SSID
            + ",  priority = " + wifiConfiguration.priority);

        if (wifiConfiguration.priority > topPriority) {
          topPriority = wifiConfiguration.priority;
        }
      }
    }

    ++topPriority;

    cfg.priority = topPriority;
    DebugLog.logFormat(tag, "设置优先级为最高， wcg.priority = " + cfg.priority + ",  topPriority = "
        + topPriority);
    int state = wifiManager.getWifiState();
    // If a network with this SSID is already saved, that entry is enabled instead and cfg, with
    // its new priority, is never added.
    WifiConfiguration tempConfig = this.findConfiguredNetwork(cfg.SSID);
    if (tempConfig != null) {
      ret = wifiManager.enableNetwork(tempConfig.networkId, true);
      DebugLog.logFormat(tag, "wifi已保存：tempConfig.networkId = " + tempConfig.networkId
          + ", enableNetwork = " + ret);
    } else {
      int addNetworkId = wifiManager.addNetwork(cfg);
      DebugLog.logFormat(tag, "WifiManager addNetwork = " + addNetworkId);
      // -1 means the add was rejected; false is returned without saving.
      if (addNetworkId == -1) {
        // add network error
        return ret;
      }
      // Passing true also disables every other saved network.
      ret = wifiManager.enableNetwork(addNetworkId, true);
      DebugLog.logFormat(tag, "wifi新加入：wcgID = " + addNetworkId + ", enableNetwork = " + ret);
    }
    wifiManager.saveConfiguration();
    boolean isBefore_O = Build.VERSION.SDK_INT < Build.VERSION_CODES.O;
    DebugLog.logFormat(tag, "Build.VERSION.SDK_INT =  " + Build.VERSION.SDK_INT 
    + " , isBefore_O = " + isBefore_O);
    
    // Below Android O the result comes from reassociate; from O on it is the enableNetwork result.
    return isBefore_O ? wifiManager.reassociate() : ret;
  }

  // 删除某个网络
  public boolean removeNetwork(String ssid) {
    // Finds the saved entry by quoted or bare SSID; returns false when none is saved.
    WifiConfiguration tempConfig = this.getConfiguration(ssid);
    if (tempConfig != null) {
      return wifiManager.removeNetwork(tempConfig.networkId);
    } else {
      return false;
    }
  }

  /**
   * wcg must already be added so that its networkId is valid; every other saved network is
   * disabled.
   */
  public boolean enableNetwork(WifiConfiguration wcg) {
    return wifiManager.enableNetwork(wcg.networkId, true);
  }
}
