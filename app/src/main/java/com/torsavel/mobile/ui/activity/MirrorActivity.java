package com.torsavel.mobile.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.widget.Toast;

import com.torsavel.mobile.R;
import com.torsavel.mobile.util.DebugLog;
import com.torsavel.mobile.base.HandlerManager;
import com.torsavel.mobile.common.DeviceManager;
import com.torsavel.mobile.common.What;
import com.torsavel.mobile.ui.ClientApplication;

/**
 * Activity with no UI of its own that gets overlay permission and then screen capture consent,
 * hands the result to udpService, and finishes once the consent result (or a refusal) is in.
 */
public class MirrorActivity extends Activity {
    public static final String TAG = MirrorActivity.class.getSimpleName();

    private MediaProjectionManager projectionManager;

    public MediaProjection projection;

    int overlayPermission = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mirror);

        DebugLog.logVerbose(TAG, "onCreate()");

        // With the new protocol none of the projection steps run: incompatibleTipDone is cleared, message
        // 4099 with argument 0 is posted, and the activity closes at once.
        if (DeviceManager.supportsNewProtocol()) {
            DeviceManager.incompatibleTipDone = false;
            HandlerManager.getInstance().sendMessage(What.DIALOG_INCOMPATIBLE_TIPS, Integer.valueOf(0));
            finish();
        } else {
            overlayPermission = DeviceManager.checkFloatPermission();
            // Only a checkFloatPermission() result of 0 is taken as granted; any other value goes
            // to the settings page first.
            if (overlayPermission == 0) {
                projectionManager = (MediaProjectionManager) this.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
                Intent captureIntent = projectionManager.createScreenCaptureIntent();
                startActivityForResult(captureIntent, 129);
            } else {
                // Overlay permission missing: send the user to the system settings page
                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
                intent.setData(Uri.parse("package:" + getPackageName()));
                startActivityForResult(intent, 1001);
                Toast.makeText(this, R.string.haveno_float_permission, Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        DebugLog.logInfo("requestCode=" + requestCode + ", resultCode=" + resultCode + ", data=" + data);

        switch (requestCode) {
            case 129: // screen capture consent
                if (resultCode == Activity.RESULT_OK) {
                    // udpService gets the raw consent Intent before the projection is made from
                    // it, so it sees the result even if the projection stays null below.
                    ClientApplication.getInstance().udpService.onProjectionResult(data);
                    projection = projectionManager.getMediaProjection(resultCode, data);
                    // A projection is handed on only when both the projection and a selected
                    // device address exist; otherwise it is stopped, as nothing else receives it.
                    if (projection != null && DeviceManager.selectedIp != null) {
                        ClientApplication.getInstance().udpService.startMirror(DeviceManager.selectedIp, projection);
                    } else if (projection != null) {
                        projection.stop();
                    }
                }
                break;

            case 1001: // back from the overlay permission settings
                overlayPermission = DeviceManager.checkFloatPermission();
                DebugLog.logVerbose("before f_permission=" + overlayPermission);
                // The permission is read twice: once now to pick the delay, and again when the
                // Runnable runs, because a not-yet-granted result is re-checked after 500 ms
                // instead of failing at once.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        overlayPermission = DeviceManager.checkFloatPermission();
                        DebugLog.logVerbose("after f_permission=" + overlayPermission);
                        if (overlayPermission == 0) {
                            projectionManager = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
                            Intent captureIntent = projectionManager.createScreenCaptureIntent();
                            // The activity stays open for this request; its 129 result closes it.
                            startActivityForResult(captureIntent, 129);
                        } else {
                            // If the permission is still missing after the delay, 4110 is posted
                            // with no argument, no capture is requested and the activity closes.
                            HandlerManager.getInstance().sendEmptyMessage(What.DIALOG_HAVENO_FLOAT_PERMISSION);
                            finish();
                        }
                    }
                }, overlayPermission != 0 ? 500L : 0L);
                return;
            default:
                break;
        }

        // Runs for every other request code, including unknown ones, so each of those results
        // closes the activity.
        finish();
    }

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
