/*
 * Brings the activity's device list dialog back after the dialog this listens to is dismissed,
 * first calling resetAcrossIpColor.
 */
package com.torsavel.mobile.ui.activity;

import android.content.DialogInterface;

final class DeviceDialogDismissListener implements DialogInterface.OnDismissListener {

    private final MainActivity activity;

    DeviceDialogDismissListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // The checks skip a missing list dialog and do not show one that is already on screen.
        if (activity.deviceListDialog != null && !activity.deviceListDialog.isShowing()) {
            activity.deviceListDialog.resetAcrossIpColor();
            activity.deviceListDialog.show();
        }
    }
}
