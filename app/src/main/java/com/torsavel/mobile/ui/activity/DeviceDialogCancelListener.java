/*
 * Brings the activity's device list dialog back when the dialog this listens to is cancelled,
 * after calling resetAcrossIpColor on it.
 */
package com.torsavel.mobile.ui.activity;

import android.content.DialogInterface;

final class DeviceDialogCancelListener implements DialogInterface.OnCancelListener {

    private final MainActivity activity;

    DeviceDialogCancelListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // The checks skip a list dialog that was never built and avoid calling show on one already
        // visible.
        if (activity.deviceListDialog != null && !activity.deviceListDialog.isShowing()) {
            activity.deviceListDialog.resetAcrossIpColor();
            activity.deviceListDialog.show();
        }
    }
}
