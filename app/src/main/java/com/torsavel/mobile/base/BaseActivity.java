/*
 * Base for the app's activities: it keeps lifecycle flags, listens for connectivity,
 * supplicant-state and Wi-Fi on/off broadcasts, turns handler messages into entries in
 * DialogManager's dialog queue, and wraps a shared loading dialog and a list of toasts. onCreate
 * calls the subclass's initHandler and registers the receiver before the framework's onCreate;
 * onDestroy unregisters the receiver and removes the handler from HandlerManager. Messages reach
 * handleMessages through the inner MessageHandler, which exists only after getHandler has been
 * called. Subclasses react through networkChanged and through the hooks networkOnConnection,
 * wifiOn and loadingDialogOnDismiss, which do nothing here.
 */
package com.torsavel.mobile.base;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.widget.Toast;

import com.torsavel.mobile.R;
import com.torsavel.mobile.bean.DialogInfo;
import com.torsavel.mobile.common.DeviceManager;
import com.torsavel.mobile.common.What;
import com.torsavel.mobile.component.view.device.LoadingDialog;
import com.torsavel.mobile.util.DebugLog;
import com.torsavel.mobile.util.SystemUtils;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseActivity extends FragmentActivity {

    /**
     * Status codes passed to networkOnConnection by the receiver; the numbers do not follow
     * connection progress (connecting 1, completed 2, unconnected 3).
     */
    public static final int   NETWORK_COMPLETED   = 2;
    public static final int   NETWORK_CONNECTING  = 1;
    public static final int   NETWORK_UNCONNECTED = 3;
    /**
     * Simple class name of the concrete activity, found in onCreate and used only to tag lifecycle
     * log lines.
     */
    private String            childName;
    /**
     * Set in onDestroy and cleared in onResume; while it is set the receiver ignores every
     * broadcast.
     */
    private boolean           isDestroy;
    /**
     * True between onResume and onPause.
     */
    public boolean            isInFront           = false;
    /**
     * True from onStop until the next onStart; handleMessages drops every dialog code while it is
     * set.
     */
    public boolean            isStoped;
    /**
     * Created by getHandler and registered with HandlerManager; null before that and after
     * ACTIVITY_GONE or onDestroy, and then every send and post helper does nothing.
     */
    private MessageHandler    mHanlder;
    private Toast             mToast;
    protected LoadingDialog   progressDialog;
    /**
     * Mirrors the last value given to networkChanged: true only when the active network is Wi-Fi.
     */
    protected boolean         isWifiConnected;

    /**
     * Every toast made by showToast is kept here so clearToast can cancel them all; the list grows
     * until clearToast runs.
     */
    private List<Toast>       toastList           = new ArrayList<Toast>();

    /**
     * Read only by the receiver: the Wi-Fi-enabled toast and wifiOn fire only when a subclass has
     * set this above zero, and nothing here sets or resets it.
     */
    protected long            wifiOpenTime        = 0;

    private BroadcastReceiver mReceiver           = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (isDestroy) {
                return;
            }
            // A connectivity change is reduced to one boolean, whether the active network is
            // Wi-Fi, and passed to networkChanged.
            if (intent.getAction().equals(
                    ConnectivityManager.CONNECTIVITY_ACTION)) {
                networkChanged(getNetworkStatus());
            } else if (intent.getAction().equals(
                    WifiManager.SUPPLICANT_STATE_CHANGED_ACTION)) {
                SupplicantState state = (SupplicantState) intent
                        .getParcelableExtra(WifiManager.EXTRA_NEW_STATE);
                DebugLog.logInfo("SUPPLICANT_STATE_CHANGED_ACTION:state=" + state);
                // The supplicant state is folded into three statuses: associating, associated or
                // four-way handshake mean connecting; group handshake or completed mean completed;
                // disconnected or scanning mean unconnected. Any other state, such as
                // AUTHENTICATING, calls nothing.
                if (state == SupplicantState.ASSOCIATING
                        || state == SupplicantState.ASSOCIATED
                        || state == SupplicantState.FOUR_WAY_HANDSHAKE) {
                    networkOnConnection(NETWORK_CONNECTING);
                } else if (state == SupplicantState.GROUP_HANDSHAKE
                        || state == SupplicantState.COMPLETED) {
                    networkOnConnection(NETWORK_COMPLETED);
                } else if (state == SupplicantState.DISCONNECTED
                        || state == SupplicantState.SCANNING) {
                    networkOnConnection(NETWORK_UNCONNECTED);
                }
            }
            if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(intent.getAction())) {

                // A missing extra reads as 0, which is WIFI_STATE_DISABLING, so it falls to the
                // default branch and shows nothing.
                int wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE,
                        0);
                DebugLog.logInfo("WIFI_STATE_CHANGED_ACTION : wifiState = "
                        + wifiState);

                switch (wifiState) {
                case WifiManager.WIFI_STATE_DISABLED:
                    showToast(
                            getString(R.string.wifi_state_disabled)
                            );
                    break;
                case WifiManager.WIFI_STATE_ENABLED:
                    if (wifiOpenTime > 0) {
                        // 显示wifi开启成功
                        showToast(
                                 getString(R.string.wifi_state_enabled)
                                );
                        // wifi开启后的回调
                        wifiOn();
                    }
                    break;
                // Enabling, disabling and unknown states produce no toast and no callback.
                default:
                    break;
                }
            }
        }
    };

    /**
     * Called from onCreate; the matching unregisterReceiver is in onDestroy, so the receiver lives
     * for the whole activity, not only while it is in front.
     */
    private void registerReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        intentFilter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
        registerReceiver(mReceiver, intentFilter);
    }

    /**
     * Acts only while the dialog is showing. loadingDialogOnDismiss(0) runs first, and dismiss
     * then fires the listener set in showProgressDialog, so the hook runs a second time with the
     * dialog's own mode. The text is cleared so the next show does not reuse it.
     */
    protected void cancelProgressDialog() {
        if ((progressDialog != null) && (progressDialog.isShowing())) {
            loadingDialogOnDismiss(0);
            progressDialog.setContentText(null);
            progressDialog.dismiss();
        }
    }

    /**
     * Cancels every toast made by showToast since the last clear, including ones already gone from
     * the screen, then empties the list.
     */
    public void clearToast() {
        for (Toast toast : toastList) {
            if (toast != null) {
                toast.cancel();
            }
        }
        toastList.clear();
    }

    @Override
    public void finish() {
        DebugLog.logInfo("childName=" + childName);
        // Hides the soft keyboard for the focused view before the window goes away.
        SystemUtils.hideKeyboard(this, getCurrentFocus());
        super.finish();
    }

    /**
     * Creates the handler on the first call and registers it with HandlerManager under the key
     * from getClazzHashCode(2); later calls return the same instance. After ACTIVITY_GONE or
     * onDestroy clears it, the next call makes and registers a new one.
     */
    protected Handler getHandler() {
        if (mHanlder == null) {
            mHanlder = new MessageHandler(this);
            HandlerManager.getInstance().addHandler(
                    HandlerManager.getInstance().getClazzHashCode(2), mHanlder);
        }
        return mHanlder;
    }

    /**
     * True only when there is an active network and its type is Wi-Fi; mobile data or no
     * connection both give false.
     */
    protected boolean getNetworkStatus() {
        ConnectivityManager manager = (ConnectivityManager) 
                getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return (info != null) && (ConnectivityManager.TYPE_WIFI == info.getType());
    }

    /**
     * EXIT_APP and ACTIVITY_GONE are handled even while stopped; other codes are ignored after
     * onStop, so their dialogs are not queued.
     */
    public void handleMessages(Message msg, int what) {
        
        if (what == What.EXIT_APP) {
            finish();
            return;
        }

        // Same handler teardown as onDestroy while the activity stays alive; later sends and posts
        // are dropped until getHandler runs again.
        if (what == What.ACTIVITY_GONE) {
            if (mHanlder != null) {
                DebugLog.logInfo("removeCallbacksAndMessages && removeHandler");
                mHanlder.removeCallbacksAndMessages(null);
                HandlerManager.getInstance().removeHandler(mHanlder);
                mHanlder = null;
            }
            return;
        }
        if (isStoped) {
            return;
        }

        // Each dialog code picks a fixed DialogInfo slot by index from DialogManager and fills it
        // from the message before it is queued.
        DialogInfo dialogInfo = null;
        switch (what) {
        case What.DIALOG_INCOMPATIBLE_TIPS :
            dialogInfo = DialogManager.getDialogInfo(0);
            if (dialogInfo != null) {
                // msg.obj is unboxed as an Integer. A nonzero value while
                // DeviceManager.incompatibleTipDone is set and slot 0 is the current dialog
                // dismisses that dialog; the info is still queued below either way.
                dialogInfo.needShow = (Integer) msg.obj;
                if ((dialogInfo.needShow != 0) 
                        && DeviceManager.incompatibleTipDone && DialogManager.getCurrentDialogIndex() == 0) {
                    DialogManager.dismissCurrentDialog();
                }
            }
            break;
        case What.DIALOG_CHANGE_MODE :
            dialogInfo = DialogManager.getDialogInfo(1);
            // arg1 carries the flags and arg2 the mode for this dialog.
            dialogInfo.flags = msg.arg1;
            dialogInfo.mode = msg.arg2;
            break;
        case What.DIALOG_UPDATE_PROGRESS :
            dialogInfo = DialogManager.getDialogInfo(2);
            break;
        case What.DIALOG_HAS_UPDATE :
            dialogInfo = DialogManager.getDialogInfo(4);
            break;
        case What.DIALOG_SCREENSHARE_LIMIT :
            dialogInfo = DialogManager.getDialogInfo(5);
            break;
        case What.DIALOG_INPUT_PINCODE :
            // PIN code input dialog
            dialogInfo = DialogManager.getDialogInfo(6);
            new StringBuilder("called DialogManager.getDialogInfo(DialogManager.INDEX_INPUT_PINCODE),dialogInfo.index=")
                    .append(dialogInfo.index);
            break;
        case What.DIALOG_INPUT_MOBILEDEVNAME :
            // device name input dialog
            dialogInfo = DialogManager.getDialogInfo(7);
            new StringBuilder("called DialogManager.getDialogInfo(DialogManager.INDEX_INPUT_MOBILEDEVNAME),dialogInfo.index=")
                    .append(dialogInfo.index);
            break;
        case What.DIALOG_HAVENO_FLOAT_PERMISSION :
            dialogInfo = DialogManager.getDialogInfo(8);
            // The message object is passed through as the dialog's payload.
            dialogInfo.payload = msg.obj;
            new StringBuilder("called DialogManager.getDialogInfo(DialogManager.INDEX_HAVENO_FLAOT_PERMISSION),dialogInfo.index=")
                    .append(dialogInfo.index);
            break;
        case What.DIALOG_GIVEUP_HOST_PERMISSION :
            dialogInfo = DialogManager.getDialogInfo(9);
            // Both arg1 and obj are copied: arg1 into flags, obj into payload.
            dialogInfo.flags = msg.arg1;
            dialogInfo.payload = msg.obj;
            new StringBuilder("called DialogManager.getDialogInfo(DialogManager.INDEX_GIVEUP_HOST_PERMISSION),dialogInfo.index=")
                    .append(dialogInfo.index);
            break;
        case What.DIALOG_ACROSS_IP_CONNECT :
            dialogInfo = DialogManager.getDialogInfo(10);
            dialogInfo.flags = msg.arg1;
            new StringBuilder("called DialogManager.getDialogInfo(DialogManager.INDEX_CROSS_IP_CONNECT),dialogInfo.index=")
                    .append(dialogInfo.index);
            break;
        default : 
            break;
        }
        // Codes not listed above leave dialogInfo null, so nothing is queued; otherwise the dialog
        // manager is asked to dispatch right after each enqueue.
        if (dialogInfo != null) {

            DialogManager.enqueueDialog(dialogInfo);
            DialogManager.dispatchNextDialog();
        }
    }

    /**
     * Runs in onCreate before the receiver is registered and before the framework's onCreate.
     */
    public abstract void initHandler();

    /**
     * Receives 0 from cancelProgressDialog and the dialog's mode from the dismiss listener.
     */
    protected void loadingDialogOnDismiss(int mode) {
    }

    /**
     * Also sets the static DeviceManager.wifiConnected, so the most recent activity to get a
     * connectivity broadcast sets it for all.
     */
    protected void networkChanged(boolean flag) {
        isWifiConnected = flag;
        DeviceManager.wifiConnected = flag;
        DebugLog.logInfo("isWifiConnected=" + isWifiConnected);
    }
    

    /**
     * Receives one of the NETWORK_ codes from the supplicant-state broadcast.
     */
    protected void networkOnConnection(int status) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Stack frame 0 is this method, so frame 1 is its caller: the subclass's onCreate when it
        // calls super, otherwise the framework's caller. The text after the last dot is kept, so
        // a.b.Foo gives Foo; with no dot, lastIndexOf gives -1 and the whole name stays.
        childName = new Throwable().getStackTrace()[1].getClassName();
        int index = childName.lastIndexOf(".");
        childName = childName.substring(index < 0 ? 0 : index + 1);
        DebugLog.logInfo("childName=" + childName);
        // Handler setup and receiver registration both run before super.onCreate, so broadcasts
        // can arrive before the framework has finished creating the activity.
        initHandler();
        registerReceiver();

        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        DebugLog.logInfo("childName=" + childName);
        // Set before unregistering, so any broadcast delivered before unregisterReceiver returns
        // is ignored.
        isDestroy = true;
        if (mHanlder != null) {
            DebugLog.logInfo("removeCallbacksAndMessages && removeHandler");
            mHanlder.removeCallbacksAndMessages(null);
            HandlerManager.getInstance().removeHandler(mHanlder);
            mHanlder = null;
        }

        try {
            if (mReceiver != null) {
                // An IllegalArgumentException from unregistering a receiver that is not registered
                // is caught and ignored.
                unregisterReceiver(mReceiver);
            }
        } catch (IllegalArgumentException illegalArgumentException) {
        }

        super.onDestroy();
    }

    @Override
    protected void onPause() {
        DebugLog.logInfo("childName=" + childName);
        isInFront = false;
        super.onPause();

    }

    @Override
    protected void onResume() {
        DebugLog.logInfo("childName=" + childName);

        isDestroy = false;
        // DeviceManager.appContext is static, so it holds whichever activity resumed last.
        DeviceManager.appContext = BaseActivity.this;
        // 用于记录是否在前台
        isInFront = true;

        super.onResume();
    }

    @Override
    protected void onStart() {
        DebugLog.logInfo("childName=" + childName);
        isStoped = false;
        super.onStart();
    }

    @Override
    protected void onStop() {
        DebugLog.logInfo("childName=" + childName);
        super.onStop();
        // Set only after super.onStop returns; messages handled before that point are still
        // processed.
        isStoped = true;
    }

    /**
     * Every send and post helper passes through only when the handler exists; none of them calls
     * getHandler, so the subclass must create the handler first.
     */
    protected void sendHandlerEmptyMessage(int handlerWhat) {
        sendHandlerEmptyMessageDelayed(handlerWhat, 0);
    }

    protected void sendHandlerEmptyMessageDelayed(int handlerWhat, long delay) {
        if (mHanlder != null) {
            mHanlder.sendEmptyMessageDelayed(handlerWhat, delay);
        }
    }

    protected void sendHandlerMessage(int handlerWhat, Object obj) {
        // Takes a Message from the global pool rather than allocating one.
        Message msg = Message.obtain();
        msg.what = handlerWhat;
        msg.obj = obj;
        sendHandlerMessage(msg);
    }

    protected void sendHandlerMessage(Message msg) {
        sendHandlerMessageDelayed(msg, 0);
    }

    protected void sendHandlerMessageDelayed(Message msg, long delay) {
        if (mHanlder != null) {
            mHanlder.sendMessageDelayed(msg, delay);
        }
    }

    protected void sendHandlerPost(Runnable runnable) {
        sendHandlerPostDelayed(runnable, 0);
    }

    public void sendHandlerPostDelayed(Runnable runnable, long delay) {
        if (mHanlder != null) {
            mHanlder.postDelayed(runnable, delay);
        }
    }

    /**
     * All four overloads share one dialog that is created on first use; its dismiss listener reads
     * progressDialog.mode when the dialog closes, not when it was created.
     */
    protected void showProgressDialog() {
        if (progressDialog == null) {
            progressDialog = new LoadingDialog(this);
            progressDialog
                    .setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            loadingDialogOnDismiss(progressDialog.mode);
                        }
                    });

        }
        progressDialog.show();
    }

    protected void showProgressDialog(int resText) {
        if (progressDialog == null) {
            progressDialog = new LoadingDialog(this);
            progressDialog
                    .setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            loadingDialogOnDismiss(progressDialog.mode);
                        }
                    });

        }
        // Sets the text on every call before showing, so a reused dialog shows the new text.
        progressDialog.setContentText(resText);
        progressDialog.show();
    }

    protected void showProgressDialog(int resText, int loadingMode) {
        if (progressDialog == null) {
            progressDialog = new LoadingDialog(this);
            progressDialog
                    .setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            loadingDialogOnDismiss(progressDialog.mode);
                        }
                    });
            // The mode is set only when the dialog is first created, so a later call with a
            // different loadingMode keeps the first mode.
            progressDialog.mode = loadingMode;
        }
        progressDialog.setContentText(resText);
        progressDialog.show();
    }

    protected void showProgressDialog(String contentText) {
        if (progressDialog == null) {
            progressDialog = new LoadingDialog(this);
            progressDialog
                    .setOnDismissListener(new DialogInterface.OnDismissListener() {

                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            loadingDialogOnDismiss(progressDialog.mode);
                        }
                    });

        }
        progressDialog.setContentText(contentText);
        progressDialog.show();
    }

    /**
     * 显示Toast
     */
    public void showToast(int content) {
        // Each call makes a new Toast, shows it and keeps it in toastList; mToast always points at
        // the latest one.
        mToast = Toast.makeText(this, content, Toast.LENGTH_SHORT);
        mToast.show();
        toastList.add(mToast);
    }

    /**
     * 显示Toast
     */
    public void showToast(String content) {
        mToast = Toast.makeText(this, content, Toast.LENGTH_SHORT);
        mToast.show();
        toastList.add(mToast);
    }

    /**
     * Called by the receiver when Wi-Fi reports enabled and wifiOpenTime is above zero.
     */
    protected void wifiOn() {

    }

    /**
     * Passes the activity to BaseHandler and forwards each handleMessage(Message, int) call
     * unchanged to the enclosing activity's handleMessages.
     */
    private final class MessageHandler extends BaseHandler {

        public MessageHandler(Activity activity) {
            super(activity);
        }

        @Override
        public void handleMessage(Message msg, int what) {
            BaseActivity.this.handleMessages(msg, what);
        }
    }
}
