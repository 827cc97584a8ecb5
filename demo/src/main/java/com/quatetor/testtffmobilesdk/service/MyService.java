package com.quatetor.testtffmobilesdk.service;

import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.IBinder;

import com.quatetor.testtffmobilesdk.receiver.OnePxReceiver;

/**
 * Keep-alive service bound by MainActivity. SCREEN_OFF/SCREEN_ON reach only receivers registered
 * at run time, so this long-lived service registers OnePxReceiver for them while it is bound.
 */
public class MyService extends Service {

    /**
     * One binder per service instance; every client that binds gets this same object.
     */
    private final IBinder mBinder = new LocalBinder();
    private OnePxReceiver mOnePxReceiver;

    /**
     * Lets a client in the same process call the service directly through the binder.
     */
    public class LocalBinder extends Binder {
        public MyService getService() {
            return MyService.this;
        }
    }

    /**
     * Registered in onCreate, not onBind, so repeated binds never register the receiver twice.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_SCREEN_ON);
        mOnePxReceiver = new OnePxReceiver();
        registerReceiver(mOnePxReceiver, filter);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onDestroy() {
        // Balances the registration in onCreate; leaving it registered after destruction leaks the
        // receiver.
        unregisterReceiver(mOnePxReceiver);
        super.onDestroy();
    }
}
