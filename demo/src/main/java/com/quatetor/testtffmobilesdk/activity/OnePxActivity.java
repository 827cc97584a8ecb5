package com.quatetor.testtffmobilesdk.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;

import com.quatetor.testtffmobilesdk.common.Constant;

/**
 * A 1x1 px window shown while the screen is off (OnePxReceiver starts it) so the process keeps a
 * foreground activity; it finishes on FINISH_ONE_PX_ACTIVITY, sent when the screen comes back on.
 */
public class OnePxActivity extends Activity {

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Logs which broadcast closed the window.
            Log.e("OnePx", "OnePxActivity finish on " + intent.getAction());
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window window = getWindow();
        // Top-left gravity together with x and y of 0 keeps the window in the screen's corner.
        window.setGravity(Gravity.START | Gravity.TOP);
        WindowManager.LayoutParams params = window.getAttributes();
        params.x = 0;
        params.y = 0;
        // A 1 x 1 px window, so it can hardly be seen.
        params.width = 1;
        params.height = 1;
        window.setAttributes(params);
        // Registered here and unregistered in onDestroy before super.onDestroy().
        registerReceiver(mReceiver, new IntentFilter(Constant.ACTION_FINISH_ONE_PX_ACTIVITY));
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(mReceiver);
        super.onDestroy();
    }
}
