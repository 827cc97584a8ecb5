/*
 * Hosts a confirm prompt about giving up host permission inside an activity with a blank content
 * view. The dialog title and four device values come from intent extras. On confirm, the four
 * values go out with device command 3 over the app's UDP service, and the server-screen and
 * remote-control screens are told through HandlerManager to disable themselves. Every way the
 * dialog closes finishes the activity. Teardown clears DeviceManager.hostDialogShown whether the
 * prompt was confirmed, cancelled or left.
 */
package com.torsavel.mobile.ui.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;

import com.torsavel.mobile.R;
import com.torsavel.mobile.base.BaseActivity;
import com.torsavel.mobile.base.HandlerManager;
import com.torsavel.mobile.util.DebugLog;
import com.torsavel.mobile.common.DeviceManager;
import com.torsavel.mobile.common.What;
import com.torsavel.mobile.component.view.device.CommonDialog;
import com.torsavel.mobile.ui.ClientApplication;
import com.torsavel.mobile.ui.activity.RemoteControlActivity;
import com.torsavel.mobile.ui.activity.ServerScreenNewActivity;

/**
 * GiveupHostPermissionDialogactivity
 */
public class GiveupHostPermissionDialogactivity extends BaseActivity {
    CommonDialog dialog;
    private Context context;

    @Override
    public void initHandler() {
        getHandler();
    }

    @Override
    public void handleMessages(Message msg, int sessionId) {
        super.handleMessages(msg, sessionId);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DebugLog.logDebug("GiveupHostDialog", "onCreate()");

        context = this;
        // An empty View gives the activity content, and the only visible UI is the dialog.
        setContentView(new View(context));
        Intent intent = getIntent();
        if (intent != null) {
            String dlg_title = intent.getStringExtra("dlg_title");
            // Each missing extra reads as 0, and the values are final so the click listener can
            // capture them.
            final int dev_ip_3 = intent.getIntExtra("dev_ip_3", 0);
            final int dev_ip_4 = intent.getIntExtra("dev_ip_4", 0);
            final int dev_zk_lock = intent.getIntExtra("dev_zk_lock", 0);
            final int dev_zk_host = intent.getIntExtra("dev_zk_host", 0);

            new StringBuilder("GiveupHostPermissionDialogactivity onCreate() intent info: dlg_title=")
                    .append(dlg_title).append(",dev_ip_3=").append(dev_ip_3).append(",dev_ip_4=").append(dev_ip_4)
                    .append(",dev_zk_lock=").append(dev_zk_lock).append(",dev_zk_host=").append(dev_zk_host);

            // The dialog is built only once per activity instance, and the show guard below keeps
            // it from being shown twice.
            if (dialog == null) {
                dialog = new CommonDialog(this);
                dialog.setMessage(dlg_title);
                dialog.setCancelText(R.string.cancel);
                dialog.setOkText(R.string.confirm);
                dialog.setOkListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The arguments follow the order the extras were read: third and fourth IP
                        // parts, lock, then host.
                        ClientApplication.getInstance().udpService.sendDeviceCommand((byte) 3, dev_ip_3, dev_ip_4, dev_zk_lock, dev_zk_host);
                        dialog.dismiss();
                        finish();
                        // Messages are addressed by the target activity class's hashCode, which is
                        // the session id its handler is registered under.
                        HandlerManager.getInstance().sendEmptyMessage(ServerScreenNewActivity.class.hashCode(), What.MSG_DISABLE_SERVER_SCREEN);
                        HandlerManager.getInstance().sendEmptyMessage(RemoteControlActivity.class.hashCode(), What.MSG_DISABLE_REMOTE_CONTROL);
                    }
                });
                // Cancel, back and confirm all end here, so closing the dialog by any route
                // finishes the hosting activity.
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        GiveupHostPermissionDialogactivity.this.dialog.dismiss();
                        GiveupHostPermissionDialogactivity.this.finish();

                    }
                });
            }
            if (!dialog.isShowing()) {
                dialog.show();
            }
        } else {
            // Without an intent there is nothing to show, so the activity closes at once.
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        DebugLog.logDebug("GiveupHostDialog", "onDestroy()");
        // This runs on every exit path, so the shared flag is cleared even when the user cancels
        // or leaves without confirming.
        DeviceManager.hostDialogShown = false;
        // Dismissing here keeps the dialog window from outliving its activity.
        if (dialog != null)
            dialog.dismiss();
    }

    @Override
    protected void onPause() {
        super.onPause();
        DebugLog.logDebug("GiveupHostDialog", "onPause()");
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        DebugLog.logDebug("GiveupHostDialog", "onRestart()");
    }

    @Override
    protected void onResume() {
        super.onResume();
        DebugLog.logDebug("GiveupHostDialog", "onResume()");
    }

    @Override
    protected void onStart() {
        super.onStart();
        DebugLog.logDebug("GiveupHostDialog", "onStart()");
    }

    @Override
    protected void onStop() {
        super.onStop();
        DebugLog.logDebug("GiveupHostDialog", "onStop()");
    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        DebugLog.logDebug("GiveupHostDialog", "onUserLeaveHint()");
        // When the user leaves the app, for example with Home, the prompt closes without sending
        // the command.
        if (dialog != null) {
            dialog.dismiss();
            finish();
        }
    }
}
