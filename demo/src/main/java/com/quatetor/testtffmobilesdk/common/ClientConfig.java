/*
 * Keeps the demo's process-wide state in plain static fields: the main activity, Wi-Fi and PIN
 * status, and the shared photo, video and audio lists. It also forwards connect and disconnect
 * calls, arguments unchanged, to the TFFMobileApi singleton. None of this is synchronized.
 */
package com.quatetor.testtffmobilesdk.common;

import com.quatetor.testtffmobilesdk.activity.MainActivity;
import com.quatetor.testtffmobilesdk.bean.AudioBean;
import com.quatetor.testtffmobilesdk.bean.PhotoBean;
import com.quatetor.testtffmobilesdk.bean.VideoBean;
import com.torsavel.mobile.sdk.TFFMobileApi;

import java.util.ArrayList;
import java.util.List;

public class ClientConfig {

    public static MainActivity mMainActivity;
    public static boolean isWiFiConnected = false;

    /**
     * Starts at 0 and "-1" until other code assigns them.
     */
    public static int isInputedPinCode = 0;
    public static String my_pin_code = "-1";

    public static List<PhotoBean> photoBeanList = new ArrayList<>();
    public static List<VideoBean> videoBeanList = new ArrayList<>();
    public static List<AudioBean> audioBeanList = new ArrayList<>();


    public static void connect(String IP){
        TFFMobileApi.getInstance().connect(IP);
    }
    public static void disconnect(String IP,int isClearUser){
        TFFMobileApi.getInstance().disconnect(IP,isClearUser);
    }
}
