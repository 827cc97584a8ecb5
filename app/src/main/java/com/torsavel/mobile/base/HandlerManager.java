/*
 * Process-wide registry of handlers keyed by the hashCode of the class that registered them, used
 * to send messages either to one class's handler or to every registered handler. BaseFragment
 * registers through getClazzHashCode and addHandler and unregisters with removeHandler;
 * UpdateManager sends to the key MainActivity.class.hashCode(), which matches a key built by
 * getClazzHashCode from a MainActivity frame because both give that Class object's hashCode. A
 * second name map exists only to turn keys into readable names in logs.
 */
package com.torsavel.mobile.base;

import android.os.Handler;
import android.os.Message;
import android.util.SparseArray;

import com.torsavel.mobile.util.DebugLog;

import java.util.HashMap;
import java.util.Map;

public class HandlerManager {

    /**
     * One handler per key; putting under an existing key replaces the earlier handler.
     */
    private SparseArray<Handler> handlers = new SparseArray<Handler>();

    /**
     * Simple class name to key, filled by getClazzHashCode and read only by getHolderkey for
     * logging.
     */
    private HashMap<String, Integer> classHashCodes = new HashMap<String, Integer>();

    private HandlerManager() {

    }

    /**
     * The nested holder is initialized on first use of getInstance, which creates the single
     * instance lazily.
     */
    private interface ManagerHolder {
        HandlerManager INSTANCE = new HandlerManager();
    }

    public static HandlerManager getInstance() {
        return ManagerHolder.INSTANCE;
    }

    public void addHandler(int clazzHashCode, Handler handler) {
        handlers.put(clazzHashCode, handler);
        DebugLog.logInfo("Holder=" + getHolderkey(clazzHashCode));
    }

    /**
     * Index 0 of the stack is this method, so stackDepth picks a caller further up; if the class
     * cannot be loaded the result stays 0 and nothing is recorded.
     */
    public int getClazzHashCode(int stackDepth) {
        int clazzHashCode = 0;
        String clazzName = new Throwable().getStackTrace()[stackDepth].getClassName();
        try {
            Class<?> clazz = Class.forName(clazzName);
            clazzHashCode = clazz.hashCode();
            clazzName = clazzName.substring(clazzName.lastIndexOf(".") < 0 ? 0
                    : clazzName.lastIndexOf(".") + 1);
            classHashCodes.put(clazzName, clazzHashCode);
            DebugLog.logFormat("className=%s,hashCode=%s", clazzName, clazzHashCode);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        return clazzHashCode;
    }

    /**
     * Reverse lookup by value; an unknown key falls back to its number as text, e.g. 12345 gives
     * "12345".
     */
    public String getHolderkey(int clazzCode) {
        for (Map.Entry<String, Integer> entry : classHashCodes.entrySet()) {
            if (clazzCode == entry.getValue()) {
                return entry.getKey();
            }
        }
        return String.valueOf(clazzCode);
    }

    public void removeHandler(Handler handler) {
        DebugLog.logLocation();
        // Looks the handler up by value, so the caller need not know its key; a handler not
        // present is ignored.
        int index = handlers.indexOfValue(handler);
        if (index >= 0) {
            handlers.removeAt(index);
        }
    }

    public void removeMessages(int clazzCode, int what) {
        // Keys not registered are ignored, so sending to a class with no live handler does
        // nothing.
        if (handlers.indexOfKey(clazzCode) >= 0) {
            handlers.get(clazzCode).removeMessages(what);
        }
    }

    public void removeMessages(int what) {
        for (int i = 0; i < handlers.size(); i++) {
            handlers.valueAt(i).removeMessages(what);
        }
    }

    public void sendEmptyMessage(int clazzCode, int what) {
        sendEmptyMessageDelayed(clazzCode, what, 0);
    }

    public void sendEmptyMessage(int what) {
        sendEmptyMessageDelayed(what, 0);
    }

    public void sendEmptyMessageDelayed(int clazzCode, int what, long delayMillis) {
        if (handlers.indexOfKey(clazzCode) >= 0) {
            handlers.get(clazzCode).sendEmptyMessageDelayed(what, delayMillis);
        }
    }

    public void sendEmptyMessageDelayed(int what, long delayMillis) {
        for (int i = 0; i < handlers.size(); i++) {
            handlers.valueAt(i).sendEmptyMessageDelayed(what, delayMillis);
        }
    }

    public synchronized void sendEmptyMessage(int what, int numAt, int num) {
        for (int i = 0; i < handlers.size(); i++) {
            handlers.valueAt(i).sendEmptyMessage(what);
        }
    }

    public synchronized void sendEmptyMessageDelay(int what, long delayMillis, int num) {
        for (int i = 0; i < handlers.size(); i++) {
            handlers.valueAt(i).sendEmptyMessageDelayed(what, delayMillis);
        }
    }

    public void sendMessage(int clazzCode, int what, Object message) {
        Message msg = Message.obtain();
        msg.what = what;
        msg.obj = message;
        sendMessage(clazzCode, msg);
    }

    public void sendMessage(int what, Object message) {
        Message msg = Message.obtain();
        msg.what = what;
        msg.obj = message;
        sendMessage(msg);
    }

    public void sendMessage(int clazzCode, Message message) {
        sendMessageDelayed(clazzCode, message, 0);
    }

    public void sendMessage(Message message) {
        sendMessageDelayed(message, 0);
    }

    public void sendMessageDelayed(int clazzCode, Message message, long delayMillis) {
        if (handlers.indexOfKey(clazzCode) >= 0) {
            handlers.get(clazzCode).sendMessageDelayed(message, delayMillis);
        }
    }

    public void sendMessageDelayed(Message message, long delayMillis) {
        for (int i = 0; i < handlers.size(); i++) {
            // Each handler gets its own copy because one Message instance can only sit in one
            // queue; the passed message itself is not enqueued.
            handlers.valueAt(i).sendMessageDelayed(Message.obtain(message), delayMillis);
        }
    }

    public synchronized void sendMessage(Message message, int ojb) {
        for (int i = 0; i < handlers.size(); i++) {
            handlers.valueAt(i).sendMessage(Message.obtain(message));
        }

    }
}
