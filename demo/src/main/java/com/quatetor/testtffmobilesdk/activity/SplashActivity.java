package com.quatetor.testtffmobilesdk.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.util.Log;

import com.quatetor.testtffmobilesdk.common.Constant;

/**
 * Started by MainActivity when the storage permission is missing. It asks for read and write
 * access and finishes once both are granted; a refusal closes MainActivity too, since the media
 * lists cannot work without it.
 */
public class SplashActivity extends Activity {
    private static final String TAG = SplashActivity.class.getSimpleName();
    /**
     * Only permission results that carry this code are handled below.
     */
    private static final int REQUEST_STORAGE_PERMISSION_CODE = 1002;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_STORAGE_PERMISSION_CODE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != REQUEST_STORAGE_PERMISSION_CODE) {
            return;
        }
        // An empty result array, as when the request is interrupted, counts as refused. A single
        // refused permission is also enough to count as refused.
        boolean granted = grantResults.length > 0;
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                granted = false;
            }
        }
        Log.e(TAG, "onRequestPermissionsResult() granted=" + granted);
        if (!granted) {
            sendBroadcast(new Intent(Constant.ACTION_FINISH_MAINACTIVITY));
        }
        // Finishes in both cases.
        finish();
    }
}
