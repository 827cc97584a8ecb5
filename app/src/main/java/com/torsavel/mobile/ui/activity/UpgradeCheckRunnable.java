/*
 * Decides whether to run an update check, and does so only when UpdateManager.checkNetwork returns
 * 0. The last check time, in seconds, is read from TransmitPrefs. A gap of more than 86400
 * seconds, or a different yyMMdd day in GMT, leads to UpdateManager.checkUpdate followed by
 * MainActivity.markUpgradeChecked for this activity.
 */
package com.torsavel.mobile.ui.activity;

import com.torsavel.mobile.util.DebugLog;
import com.torsavel.mobile.util.TransmitPrefs;

import java.text.SimpleDateFormat;
import java.util.TimeZone;

final class UpgradeCheckRunnable implements Runnable {

    private final MainActivity activity;

    UpgradeCheckRunnable(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        // Any result other than 0 skips the whole decision after logging.
        boolean isPingSuccess = com.torsavel.mobile.base.UpdateManager.checkNetwork() == 0;
        DebugLog.logVerbose("isPingSuccess="+isPingSuccess+",isEverytimeLaunchTipUpdate=false,isTipedUpdate="+activity.upgradeChecked);
        if (isPingSuccess) {
            // Both times are whole seconds. With no stored value, the default of 0 makes the gap
            // exceed 86400, so the first run checks.
            long now = System.currentTimeMillis() / 1000;
            long lastUpgradeCheckTime = TransmitPrefs.getValue("spkey_tiped_time", 0).intValue();
            if ((now - lastUpgradeCheckTime) > 86400) { //超过1天没有提示，应该提示升级了
                DebugLog.logVerbose("upgrade", "tiped > 1 days,so need checkUpdate");
                com.torsavel.mobile.base.UpdateManager.getInstance().checkUpdate();
                MainActivity.markUpgradeChecked(activity);
            } else {
                //判断是否是跨天了
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyMMdd");
                simpleDateFormat.setTimeZone(TimeZone.getTimeZone("GMT+0"));
                String lastTipedDay = simpleDateFormat.format(lastUpgradeCheckTime * 1000);
                String currentDay = simpleDateFormat.format(now * 1000);
                if (!currentDay.equals(lastTipedDay)) {
                    DebugLog.logVerbose("upgrade", "tiped on yesterday,so need checkUpdate");
                    com.torsavel.mobile.base.UpdateManager.getInstance().checkUpdate();
                    MainActivity.markUpgradeChecked(activity);
                } else {
                    DebugLog.logVerbose("upgrade", "tiped on today,so needn't checkUpdate");
                }
            }
        }
    }
}
