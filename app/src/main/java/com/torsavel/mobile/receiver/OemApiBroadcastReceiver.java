/*
 * Receives OEM control broadcasts and forwards them to the UDP service held by the application
 * singleton. Start and stop mirror requests do nothing while that service is absent. A play-status
 * query with the get_play_status1 action is answered with a new broadcast of the get_play_status2
 * action. That reply carries the status under the get_play_status extra.
 */
package com.torsavel.mobile.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.torsavel.mobile.component.net.UdpService;
import com.torsavel.mobile.ui.ClientApplication;

public class OemApiBroadcastReceiver extends BroadcastReceiver {
    private static final String logTag = OemApiBroadcastReceiver.class.getSimpleName();
    IntentFilter intentFilter = new IntentFilter();

    public OemApiBroadcastReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("com.torsavel.mobile.action.start_mirror".equals(action)) {
            if (null != ClientApplication.getInstance().udpService) {
                ClientApplication.getInstance().udpService.openMirror();
            }
        } else if ("com.torsavel.mobile.action.stop_mirror".equals(action)) {
            if (null != ClientApplication.getInstance().udpService) {
                ClientApplication.getInstance().udpService.oemStopMirror();
            }
        } else if ("com.torsavel.mobile.action.get_play_status1".equals(action)) {
            // The reply is always sent, so a caller still gets status 0 while the UDP service has
            // not been created.
            int status = 0;
            if (null != ClientApplication.getInstance().udpService) {
                // The flag is read through a static accessor on UdpService, but only once a
                // service instance exists.
                status = UdpService.getAppStatusFlag();
            }
            Intent replyIntent = new Intent("com.torsavel.mobile.action.get_play_status2");
            replyIntent.putExtra("get_play_status", status);
            context.sendBroadcast(replyIntent);
        } else if ("com.torsavel.mobile.action.get_play_status2".equals(action)) {
            intent.getIntExtra("get_play_status", 0);
        }
    }

}
