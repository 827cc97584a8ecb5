/*
 * Gathers the app's shared keys: a preferences file name and key, Handler message codes, activity
 * request codes and broadcast action strings. Senders and receivers match only when both use the
 * same constant from here.
 */
package com.quatetor.testtffmobilesdk.common;

public class Constant {
    /**
     * Renaming the file or key makes values stored under the old names unreachable, including the
     * first-start marker.
     */
    public static final String SP_NAME = "screen_cast";
    public static final String SP_KEY_FIRST_START_APP = "first_start_app";
    /**
     * Each message code is this base plus an offset, so the codes run 10001 to 10034 and stay
     * apart from small codes. A new one should take offset 35 so that no two share a value.
     */
    public static final int MSG_BASE = 10000;
    /**
     * Some codes here and below lack the MSG_ prefix but still draw from the same base range.
     */
    public static final int DIALOG_HAS_NO_FLOAT_PERMISSION = MSG_BASE + 1;
    public static final int MSG_SPLASH_ENTER = MSG_BASE + 2;
    public static final int MSG_REFRESH_DEVICE = MSG_BASE + 3;
    public static final int MSG_READY_TO_REFRESH_DEVICE = MSG_BASE + 4;
    public static final int MSG_GO_TO_CONNECTED_LAYOUT =  MSG_BASE + 5;
    public static final int MSG_PHOTO_LIST_CHANGED = MSG_BASE + 6;
    public static final int MSG_START_LOAD_IMG = MSG_BASE + 7;
    public static final int MSG_START_LOAD_VIDEO = MSG_BASE + 8;
    public static final int MSG_VIDEO_LIST_CHANGED = MSG_BASE + 9;
    public static final int MSG_START_LOAD_AUDIO = MSG_BASE + 10;
    public static final int MSG_AUDIO_LIST_CHANGED = MSG_BASE + 11;
    public static final int MSG_START_CHECK_UPDATE = MSG_BASE + 12;
    public static final int MSG_CHECK_UPDATE_FAILED_NET_ERROR = MSG_BASE + 13;
    public static final int MSG_CHECK_UPDATE_NET_SUCCESS = MSG_BASE + 14;
    public static final int MSG_FIND_NEW_VERSION = MSG_BASE + 15;
    public static final int MSG_NO_NEED_UPDATE = MSG_BASE + 16;
    public static final int MSG_START_DOWNLOAD_APP = MSG_BASE +17;
    public static final int MSG_CHECK_UPDATE_FAILED = MSG_BASE+18;
    public static final int MSG_CHECK_UPDATE_IS_LATEST =  MSG_BASE+19;
    public static final int MSG_DOWNLOAD_APP_FAILED =  MSG_BASE+20;
    /**
     * DeviceListAdapter posts this code when a connect button is tapped while another connection
     * is still pending.
     */
    public static final int MSG_CONNECTING_DEVICE =  MSG_BASE+21;
    public static final int MSG_DOWNLOAD_APP_COMPLETE =  MSG_BASE+22;
    public static final int MSG_INSTALL_APP_FAILED =MSG_BASE+23;
    public static final int APP_UPDATE_PROGRESS =  MSG_BASE+24;
    public static final int MSG_CONNECT_DEVICE =  MSG_BASE+25;
    public static final int MSG_BIND_LOCAL_SERVICE =  MSG_BASE+26;
    public static final int SHOW_PIN_INPUT_DIALOG_BY_ERROR =  MSG_BASE+27;
    public static final int MSG_SHOW_PIN_INPUT_DIALOG_BY_GRANTED_PERMISSION =  MSG_BASE+28;
    public static final int MSG_FINISH_SPLASH =  MSG_BASE+29;
    public static final int MSG_SEND_BROADCAST_WHEN_WIFI_CONNECTED =  MSG_BASE+30;
    public static final int MSG_DISMISS_FIND_DEV_PROGRESS_BAR =  MSG_BASE+31;
    public static final int MSG_REFRESH_DEVICE_ON_RESUME =  MSG_BASE+32;
    public static final int MSG_DELAY_SHOW_POP_WINDOW =  MSG_BASE+33;
    public static final int MSG_DELAY_DISMISS_POP_WINDOW =  MSG_BASE+34;


    /**
     * Request codes are matched only against activity results, never against Handler messages, so
     * their range is separate from MSG_BASE.
     */
    public static final int REQUEST_MEDIA_PROJECTION_PERMISSIONS_CODE = 1000;
    public static final int REQUEST_OVERLAY_PERMISSION_CODE = 1001;

    /**
     * Each action string must match exactly on the sending and receiving sides. The app's own
     * actions carry its package prefix, while NOTIFICATION_ACTION uses a different one.
     */
    public static final String ACTION_DEVICE_REMOVED_FROM_SDK = "com.quatetor.testtffmobilesdk.DEVICE_REMOVED_FROM_SDK";
    public static final String ACTION_FINISH_MAINACTIVITY = "com.quatetor.testtffmobilesdk.FINISH_MAINACTIVITY";
    public static final String ACTION_FINISH_ONE_PX_ACTIVITY = "com.quatetor.testtffmobilesdk.FINISH_ONE_PX_ACTIVITY";
    public static final String ACTION_PIN_CODE_ERROR = "com.quatetor.testtffmobilesdk.ACTION_PIN_CODE_ERROR";
    public static final String ACTION_FINISH_MUSIC_PLAY_ACTIVITY = "com.quatetor.testtffmobilesdk.ACTION_FINISH_MUSIC_PLAY_ACTIVITY";
    public static final String NOTIFICATION_ACTION = "com.torsavel.sdk.action.NOTIFICATION_SWITCH_ON_OFF";
}
