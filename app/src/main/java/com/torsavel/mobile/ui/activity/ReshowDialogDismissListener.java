package com.torsavel.mobile.ui.activity;

import android.content.DialogInterface;

/**
 * Dismissing another dialog brings the device list back: it is reset and shown again only if it
 * exists and is not already on screen.
 */
final class ReshowDialogDismissListener implements DialogInterface.OnDismissListener {

    private final MainActivity activity;

    ReshowDialogDismissListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        if (activity.deviceListDialog != null && !activity.deviceListDialog.isShowing()) {
            activity.deviceListDialog.resetAcrossIpColor();
            activity.deviceListDialog.show();
        }
    }
}
