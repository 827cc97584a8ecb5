package com.torsavel.mobile.ui.callback;

/**
 * Callbacks for the result of a permission request: granted, or denied.
 */
public interface ActionCallback {
    void onPermissionGranted();

    void onPermissionDenied();
}
