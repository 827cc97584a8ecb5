/*
 * Checks the overlay permission and starts FeituBoxMasterControlService once it is granted,
 * closing the activity on every path. With the new protocol no permission step runs at all.
 * Otherwise a missing permission sends the user to the system settings page, and the return from
 * there is checked again, after a delay if needed, before the service is started or a dialog
 * message is posted. The field overlayPermission is written by onCreate, onActivityResult and the
 * delayed runnable. The service is started only when ClientApplication holds no
 * masterControlService.
 */
package com.torsavel.mobile.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.widget.Toast;

import com.torsavel.mobile.R;
import com.torsavel.mobile.util.DebugLog;
import com.torsavel.mobile.base.HandlerManager;
import com.torsavel.mobile.common.DeviceManager;
import com.torsavel.mobile.common.What;
import com.torsavel.mobile.smallball.FeituBoxMasterControlService;
import com.torsavel.mobile.ui.ClientApplication;

public class OpenFloatwindowPermissionActivity extends Activity {
    public static final String TAG = OpenFloatwindowPermissionActivity.class.getSimpleName();

    /**
     * Last result of DeviceManager.checkFloatPermission(); the code treats 0 as granted and any
     * other value as missing.
     */
    int overlayPermission = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mirror);

        DebugLog.logVerbose(TAG, "onCreate()");

        // With the new protocol incompatibleTipDone is cleared, the incompatible-tips dialog
        // message is posted with argument 0, and the activity closes without touching permissions
        // or the service.
        if (DeviceManager.supportsNewProtocol()) {
            DeviceManager.incompatibleTipDone = false;
            HandlerManager.getInstance().sendMessage(What.DIALOG_INCOMPATIBLE_TIPS, Integer.valueOf(0));
            finish();
        } else {
            overlayPermission = DeviceManager.checkFloatPermission();
            if (overlayPermission != 0) {
                // Overlay permission missing: send the user to the system settings page
                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
                intent.setData(Uri.parse("package:" + getPackageName()));
                // Request code 1001 is the one onActivityResult matches to recheck the permission
                // on return.
                startActivityForResult(intent, 1001);
                Toast.makeText(this, R.string.haveno_float_permission2, Toast.LENGTH_SHORT).show();
            } else {
                // The permission is already there, so the service is started at once (unless it
                // exists) and the activity closes.
                if (ClientApplication.getInstance().masterControlService == null) {
                    startService(new Intent(this, FeituBoxMasterControlService.class));
                }
                finish();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        DebugLog.logInfo("requestCode=" + requestCode + ", resultCode=" + resultCode + ", data=" + data);

        switch (requestCode) {
            case 1001: // back from the overlay permission settings
                overlayPermission = DeviceManager.checkFloatPermission();
                DebugLog.logVerbose("before f_permission=" + overlayPermission);
                // A new Handler here posts to the main thread's looper, as onActivityResult runs
                // there.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Checked again inside the runnable because the value read just before may
                        // change during the delay.
                        overlayPermission = DeviceManager.checkFloatPermission();
                        DebugLog.logVerbose("after f_permission=" + overlayPermission);
                        if (overlayPermission == 0) {
                            if (DeviceManager.checkFloatPermission() == 0
                                    && ClientApplication.getInstance().masterControlService == null) {
                                startService(new Intent(OpenFloatwindowPermissionActivity.this,
                                        FeituBoxMasterControlService.class));
                            }
                        } else {
                            // Permission still missing after the wait: the dialog message is
                            // posted with obj 1 and the service is not started.
                            Message message = Message.obtain();
                            message.what = What.DIALOG_HAVENO_FLOAT_PERMISSION;
                            message.obj = 1;
                            HandlerManager.getInstance().sendMessage(message);
                        }
                    }
                }, overlayPermission != 0 ? 500L : 0L);
                break;
            default:
                break;
        }

        // Runs at once for every request code, so the activity is told to finish before the posted
        // recheck runs; that recheck still uses this activity to start the service.
        finish();
    }

    /**
     * This and the remaining lifecycle callbacks only call super and log their own name.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        DebugLog.logVerbose(TAG, "onDestroy()");
    }

    @Override
    protected void onPause() {
        super.onPause();

        DebugLog.logVerbose(TAG, "onPause()");
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        DebugLog.logVerbose(TAG, "onRestart()");
    }

    @Override
    protected void onResume() {
        super.onResume();

        DebugLog.logVerbose(TAG, "onResume()");
    }

    @Override
    protected void onStart() {
        super.onStart();

        DebugLog.logVerbose(TAG, "onStart()");
    }

    @Override
    protected void onStop() {
        super.onStop();

        DebugLog.logVerbose(TAG, "onStop()");
    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();

        DebugLog.logVerbose(TAG, "onUserLeaveHint()");
    }
}
