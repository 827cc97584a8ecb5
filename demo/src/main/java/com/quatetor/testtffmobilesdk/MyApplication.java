package com.quatetor.testtffmobilesdk;

import android.app.Application;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.torsavel.mobile.sdk.TFFMobileApi;

/**
 * The demo's Application: a process-wide context for the utilities, and the place the SDK is
 * started (the exit paths of Main/ConnectedActivity stop it with stopTffMobileService).
 */
public class MyApplication extends Application {

    /**
     * Set in onCreate, so it is null until the Application has been created.
     */
    private static MyApplication instance;

    public static MyApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // The photo grid loads its thumbnails through the shared loader.
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
        // The SDK is initialised before its service is started, and both calls get the Application
        // context.
        TFFMobileApi.getInstance().init(this);
        TFFMobileApi.getInstance().startTffMobileService(this);
    }
}
