/*
 * Runs on the main activity after a connection succeeds. When mirroring is playing or has played,
 * it replaces any current toast with the success message, marks mirroring as started on the
 * activity and may start the marking overlay service.
 */
package com.torsavel.mobile.ui.activity;

import android.content.Intent;

import com.torsavel.mobile.R;
import com.torsavel.mobile.common.AppStatusManager;
import com.torsavel.mobile.common.DeviceManager;

final class ConnectSuccessTask implements Runnable {

    private final MainActivity activity;

    ConnectSuccessTask(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        // When neither mirror state is set, nothing runs, so a connection without mirroring shows
        // no toast and starts no service.
        if (AppStatusManager.isPlayingMirror() || AppStatusManager.isPlayedMirror()) {
            activity.clearToast();
            activity.showToast(R.string.touping_success);
            MainActivity.showMirrorStarted(activity);
            // The marking overlay service starts only when selectedCompatibleId is 4 or more; the intent is
            // created once and reused.
            if (DeviceManager.selectedCompatibleId >= 4) {
                if (activity.serviceIntent == null) {
                    activity.serviceIntent = new Intent(activity, MarkService.class);
                }
                activity.startService(activity.serviceIntent);
            }
        }
    }
}
