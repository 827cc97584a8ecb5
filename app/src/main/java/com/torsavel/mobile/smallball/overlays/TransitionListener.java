package com.torsavel.mobile.smallball.overlays;

/**
 * Told when a FloatTransition has finished.
 */
public interface TransitionListener {
    /**
     * Runs from the animator's end callback, after the last size update.
     */
    void onEnd();
}
