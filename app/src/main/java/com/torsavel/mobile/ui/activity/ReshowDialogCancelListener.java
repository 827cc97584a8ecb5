package com.torsavel.mobile.ui.activity;

import android.content.DialogInterface;

/**
 * Cancelling another dialog brings the device list back: it is reset and shown again only if it
 * exists and is not already on screen.
 */
final class ReshowDialogCancelListener implements DialogInterface.OnCancelListener {

    private final MainActivity activity;

    ReshowDialogCancelListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        if (activity.deviceListDialog != null && !activity.deviceListDialog.isShowing()) {
            activity.deviceListDialog.resetAcrossIpColor();
            activity.deviceListDialog.show();
        }
    }
}
