/*
 * Base class for support-library fragments that gives each subclass a message handler registered
 * with the shared HandlerManager, a receiver for connectivity and Wi-Fi supplicant broadcasts,
 * tracked toasts and a lazily built loading dialog. onCreate calls the subclass's initHandler and
 * then registers the receiver on the host activity, while onDestroy drops queued messages,
 * unregisters the handler from the manager and unregisters the receiver. Messages reach subclasses
 * through FragmentHandler, which forwards to handleMessages, and network events reach them through
 * networkChanged and networkOnConnection. The send helpers do nothing until getHandler has created
 * the handler, and again after it has been cleared.
 */
package com.torsavel.mobile.base;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.Toast;

import com.torsavel.mobile.common.What;
import com.torsavel.mobile.component.view.device.LoadingDialog;
import com.torsavel.mobile.util.DebugLog;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseFragment extends Fragment {

    /**
     * Status codes passed to networkOnConnection, grouped from Wi-Fi supplicant states by the
     * receiver below.
     */
    public static final int NETWORK_CONNECTING = 1;

    public static final int NETWORK_COMPLETED = 2;

    public static final int NETWORK_UNCONNECTED = 3;

    protected LoadingDialog progressDialog;

    /**
     * Set only by networkChanged; true when the active network was Wi-Fi at the last connectivity
     * broadcast.
     */
    protected boolean isWifiConnected;

    /**
     * Gate for the receiver: broadcasts are ignored while this is false, its default, so
     * subclasses must set it to get network callbacks.
     */
    protected boolean isNeedReceiveNetworkStatus;

    /**
     * Mirrors the last value given to onHiddenChanged.
     */
    protected boolean isHiden;

    /**
     * Null until getHandler builds it; set back to null on destroy or when an ACTIVITY_GONE
     * message arrives.
     */
    private FragmentHandler mHanlder;

    /**
     * Simple class name taken from the call stack in onCreate, used only in log lines.
     */
    private String childName;

    public View root;

    private Toast mToast;

    /**
     * Every toast shown through showToast, so clearToast can cancel all of them; it grows until
     * clearToast empties it.
     */
    private List<Toast> toastList = new ArrayList<Toast>();

    /**
     * handleMessage is final so BaseHandler's liveness check always decides the what value before
     * handleMessages sees it.
     */
    private final class FragmentHandler extends BaseHandler {

        public FragmentHandler(Fragment fragment) {
            super(fragment);
        }

        @Override
        public final void handleMessage(Message msg, int what) {
            handleMessages(msg, what);
        }
    }

    /**
     * Called from onCreate before the receiver is registered and before super.onCreate; the place
     * where a subclass can call getHandler.
     */
    public abstract void initHandler();

    /**
     * Registered on the host activity, so it receives broadcasts only between onCreate and
     * onDestroy.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            if (isNeedReceiveNetworkStatus) {
                if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                    // The argument is a fresh query of the active network type, not data read from
                    // the broadcast intent.
                    networkChanged(getNetworkStatus());
                } else if (intent.getAction().equals(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION)) {
                    SupplicantState state = (SupplicantState) intent
                            .getParcelableExtra(WifiManager.EXTRA_NEW_STATE);
                    DebugLog.logInfo("SUPPLICANT_STATE_CHANGED_ACTION:state=" + state);
                    // Association and the four-way handshake count as connecting; group handshake
                    // or completed counts as done; disconnected or scanning counts as unconnected;
                    // other states send nothing.
                    if (state == SupplicantState.ASSOCIATING || state == SupplicantState.ASSOCIATED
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
            }
        }
    };

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // Stack index 1 is the caller of this method, e.g. a subclass's onCreate calling super;
        // "com.a.HomeFragment" becomes "HomeFragment" after the cut below.
        childName = new Throwable().getStackTrace()[1].getClassName();
        childName = childName.substring(childName.lastIndexOf(".") < 0 ? 0
                : childName.lastIndexOf(".") + 1);
        DebugLog.logInfo("childName=" + childName);
        initHandler();

        // Needs getActivity(), so it runs here while the fragment is attached; onDestroy undoes
        // it.
        registerReceiver();
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        this.isHiden = hidden;
        if (hidden) {
            clearToast();
        }
    }

    @Override
    public void onDestroy() {
        DebugLog.logInfo("childName=" + childName);
        if (mHanlder != null) {
            DebugLog.logInfo("removeCallbacksAndMessages && removeHandler");
            // A null token removes every pending message and runnable, so nothing queued reaches
            // the fragment after destruction.
            mHanlder.removeCallbacksAndMessages(null);
            // Taken out of the manager so broadcasts sent through HandlerManager stop reaching
            // this fragment.
            HandlerManager.getInstance().removeHandler(mHanlder);
            mHanlder = null;
        }
        // unregisterReceiver throws IllegalArgumentException when the receiver is not registered;
        // that case is swallowed so onDestroy still reaches super.onDestroy.
        try {
            if (mReceiver != null) {
                getActivity().unregisterReceiver(mReceiver);
            }

        } catch (IllegalArgumentException e) {
        }
        super.onDestroy();
    }

    /**
     * 接收到消息后,加入了activity是否关闭的判断
     * 
     * @param msg
     * @param what
     */
    protected void handleMessages(Message msg, int what) {
        // Same teardown as onDestroy, run when BaseHandler finds the fragment removed or detached;
        // a subclass overriding this should call super so the handler is released.
        if (what == What.ACTIVITY_GONE) {
            if (mHanlder != null) {
                DebugLog.logInfo("removeCallbacksAndMessages && removeHandler");
                mHanlder.removeCallbacksAndMessages(null);
                HandlerManager.getInstance().removeHandler(mHanlder);
                mHanlder = null;
            }
        }

    }

    @Override
    public void onPause() {
        DebugLog.logInfo("childName=" + childName);
        super.onPause();
    }

    @Override
    public void onResume() {
        DebugLog.logInfo("childName=" + childName);
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Stores the view in the public root field; nothing in this class reads it.
     */
    public void setRootView(View view) {
        this.root = view;
    }

    /**
     * A delay of 0 queues the message right away, behind messages already due.
     */
    protected void sendHandlerEmptyMessage(int what) {
        sendHandlerEmptyMessageDelayed(what, 0);
    }

    protected void sendHandlerEmptyMessageDelayed(int what, long delayMillis) {
        if (mHanlder != null) {
            mHanlder.sendEmptyMessageDelayed(what, delayMillis);
        }
    }

    protected void sendHandlerMessage(int what, Object message) {
        // Message.obtain takes a message from the framework pool rather than allocating a new one.
        Message msg = Message.obtain();
        msg.what = what;
        msg.obj = message;
        sendHandlerMessage(msg);
    }

    protected void sendHandlerMessage(Message msg) {
        sendHandlerMessageDelayed(msg, 0);
    }

    protected void sendHandlerMessageDelayed(Message msg, long delayMillis) {
        if (mHanlder != null) {
            mHanlder.sendMessageDelayed(msg, delayMillis);
        }
    }

    protected void sendHandlerPost(Runnable r) {
        sendHandlerPostDelayed(r, 0);
    }

    protected void sendHandlerPostDelayed(Runnable r, long delayMillis) {
        if (mHanlder != null) {
            mHanlder.postDelayed(r, delayMillis);
        }
    }

    /**
     * Builds and registers the handler once; later calls return the same instance without
     * registering again.
     */
    protected Handler getHandler() {
        if (mHanlder == null) {
            mHanlder = new FragmentHandler(this);
            // Depth 2 skips getClazzHashCode and getHandler, so the key is the hashCode of the
            // class whose method called getHandler; a handler already stored under that key in the
            // manager is replaced.
            int clazzHashCode = HandlerManager.getInstance().getClazzHashCode(2);
            HandlerManager.getInstance().addHandler(clazzHashCode, mHanlder);
        }
        return mHanlder;
    }

    /**
     * Called when the fragment becomes hidden so its toasts do not stay on screen over another
     * fragment.
     */
    protected void clearToast() {
        for (Toast toast : toastList) {
            if (null != toast) {
                toast.cancel();
            }
        }
        toastList.clear();
    }

    /**
     * Each call makes a new toast; mToast only keeps the latest, while toastList keeps all of them
     * for clearToast.
     */
    protected void showToast(String str) {
        mToast = Toast.makeText(getActivity(), str, Toast.LENGTH_SHORT);
        mToast.show();
        toastList.add(mToast);
    }

    protected void showToast(int id) {
        mToast = Toast.makeText(getActivity(), id, Toast.LENGTH_SHORT);
        mToast.show();
        toastList.add(mToast);
    }

    /**
     * The dialog is built once and reused; this variant keeps whatever text an earlier call set
     * unless cancelProgressDialog has reset it.
     */
    protected void showProgressDialog() {
        if (progressDialog == null)
            progressDialog = new LoadingDialog(getActivity());
        progressDialog.show();
    }

    protected void showProgressDialog(String loadingText) {
        if (progressDialog == null)
            progressDialog = new LoadingDialog(getActivity());
        progressDialog.setContentText(loadingText);
        progressDialog.show();
    }

    protected void showProgressDialog(int resText) {
        if (progressDialog == null)
            progressDialog = new LoadingDialog(getActivity());
        progressDialog.setContentText(resText);
        progressDialog.show();
    }

    /**
     * Only acts on a showing dialog; clearing the text stops the next no-argument show from
     * reusing old text.
     */
    protected void cancelProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.setContentText(null);
            progressDialog.dismiss();
        }
    }

    /**
     * True only when an active network exists and its type is Wi-Fi; mobile data or no network
     * both give false.
     */
    protected boolean getNetworkStatus() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getActivity()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
        if (activeNetInfo != null) {
            if (ConnectivityManager.TYPE_WIFI == activeNetInfo.getType()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Default stores the flag and logs it; an override should call super to keep isWifiConnected
     * current.
     */
    protected void networkChanged(boolean isOns) {
        isWifiConnected = isOns;
        DebugLog.logInfo("isWifiConnected=" + isOns);
    }

    /**
     * Empty hook receiving one of the NETWORK_ constants; subclasses override it to react to
     * supplicant state changes.
     */
    protected void networkOnConnection(int status) {

    }

    /**
     * Listens for both connectivity changes and Wi-Fi supplicant state changes; onReceive tells
     * them apart by action.
     */
    private void registerReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        intentFilter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
        getActivity().registerReceiver(mReceiver, intentFilter);
    }
}
