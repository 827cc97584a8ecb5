package com.quatetor.testtffmobilesdk.component;

import android.content.Context;

/**
 * The phone app's zooming image view (pinch, double tap, pan) under the names the demo's photo
 * screen calls: a zoom is relative to the picture fitted to the view (1 = fitted), and a position is
 * the picture point shown at the view's centre, as fractions of its size, so a zoom reported by
 * getCurrentZoom/getScrollPosition can be replayed elsewhere with setZoom.
 */
public class TouchImageView extends com.torsavel.mobile.component.photo.TouchImageView {

    public interface OnTouchImageViewListener {
        /** Called after the user changed the zoom or the position. */
        void onMove();
    }

    public TouchImageView(Context context) {
        super(context);
    }

    /**
     * Each call wraps l in a new listener of the base view, so every onTransformChanged reaches
     * l.onMove. l must be non-null, because it is called without a check on each change.
     */
    public void setOnTouchImageViewListener(final OnTouchImageViewListener l) {
        super.setOnTouchImageViewListener(new com.torsavel.mobile.component.photo.TouchImageView.OnTouchImageViewListener() {
            @Override
            public void onTransformChanged() {
                l.onMove();
            }
        });
    }

    /** Back to the picture fitted to the view. */
    public void resetZoom() {
        resetTransform();
    }

    /** Zooms to scale with the picture point (focusX, focusY) at the view's centre; the listener is not called. */
    public void setZoom(float scale, float focusX, float focusY) {
        setTransform(scale, focusX, focusY);
    }
}
