package com.torsavel.mobile.ui.callback;

/**
 * Callbacks for the result of a permission request: granted, or denied.
 */
public interface PermissionCallback {
    void onPermissionGranted();

    void onPermissionDenied();
}
