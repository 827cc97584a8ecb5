package com.torsavel.mobile.ui.callback;

/**
 * Callbacks for unlocking the hidden feature and clearing its tap count.
 */
public interface ActionCallback {
    void unlockEasterEgg();

    void resetClickCount();
}
