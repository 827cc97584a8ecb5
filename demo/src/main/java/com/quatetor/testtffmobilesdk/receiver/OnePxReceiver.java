/*
 * Reacts to screen-off and screen-on broadcasts. When the screen turns off, it launches
 * OnePxActivity. When the screen turns on, it sends an app-defined FINISH_ONE_PX_ACTIVITY
 * broadcast. Any other action is only logged.
 */
package com.quatetor.testtffmobilesdk.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.quatetor.testtffmobilesdk.activity.OnePxActivity;

public class OnePxReceiver extends BroadcastReceiver{
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Log.e("OnePx", "OnePxReceiver received action=" + action);
        if (Intent.ACTION_SCREEN_OFF.equals(action)){
            Log.e("OnePx", "OnePxReceiver screen off, start OnePxActivity");
            Intent it = new Intent(context,OnePxActivity.class);
            // 从非Activity的Context启动Activity，需要NEW_TASK标志
            it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(it);
        } else if (Intent.ACTION_SCREEN_ON.equals(action)){
            Log.e("OnePx", "OnePxReceiver screen on, finish OnePxActivity");
            // The receiver holds no reference to the activity, so closing it is requested through
            // a broadcast action.
            context.sendBroadcast(new Intent("com.quatetor.testtffmobilesdk.FINISH_ONE_PX_ACTIVITY"));
        }
    }
}
