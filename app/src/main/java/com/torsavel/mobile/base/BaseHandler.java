/*
 * Handler base that holds its activity or fragment weakly and checks on each message whether that
 * target is still usable. If the target has been collected, is finishing, being removed or no
 * longer added, the subclass gets the message with What.ACTIVITY_GONE instead of its own what
 * value; otherwise it gets msg.what.
 */
package com.torsavel.mobile.base;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;

import com.torsavel.mobile.common.What;
import com.torsavel.mobile.util.DebugLog;

import java.lang.ref.WeakReference;

public abstract class BaseHandler extends Handler{

    /**
     * Weak so a queued message does not keep a finished activity or fragment in memory.
     */
    protected WeakReference<Object> targetRef;

    private boolean isGone;

    /**
     * Private so every instance must be built with a target.
     */
    private BaseHandler() {
    };

    public abstract void handleMessage(Message msg, int what);

    public BaseHandler(Object target) {
        this.targetRef = new WeakReference<Object>(target);

    }

    @Override
    public void handleMessage(Message msg) {
        if (targetRef == null || targetRef.get() == null) {
            DebugLog.logInfo("WeakReference == null || WeakReference.get() == null");
            handleMessage(msg, What.ACTIVITY_GONE);
            return;
        }

        if (targetRef.get() instanceof Activity) {
            isGone = ((Activity) targetRef.get()).isFinishing();
        } else if (targetRef.get() instanceof Fragment) {
            isGone = ((Fragment) targetRef.get()).isRemoving() || !((Fragment) targetRef.get()).isAdded();
        } else {
            // Targets other than Activity or support Fragment fail here on the first message.
            throw new RuntimeException("not is activity or fragment Handler");
        }

        if (isGone) {
            DebugLog.logInfo("Activity or fragment is gone");
            handleMessage(msg, What.ACTIVITY_GONE);
        } else {
            handleMessage(msg, msg.what);
        }

    }

}
