/*
 * Checks how TouchImageView handles transforms, with a 200x200 view showing a 200x100 bitmap. One
 * test sets transforms directly and checks the zoom and the focus, given as a fraction of the
 * picture. It also checks that a focus near an edge is pulled in, that zoom is clamped to
 * MIN_ZOOM, MAX_ZOOM or SUPER_MIN_ZOOM, and that the listener is not called. The other drags a
 * zoomed picture and checks that it pans, reports the change through the listener and stops at the
 * left edge. The reports field counts onTransformChanged calls from either path.
 */
package com.torsavel.mobile.component.photo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TouchImageViewTest {

    /**
     * JUnit makes a new test instance per test method, so the count starts at zero in each.
     */
    private int reports;

    /** A 200x100 picture in a 200x200 view: fitted at scale 1, centred vertically. */
    private TouchImageView newView() {
        TouchImageView view = new TouchImageView(RuntimeEnvironment.getApplication());
        view.setImageBitmap(Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888));
        // Measured and laid out by hand because the view is not attached to any window; this gives
        // it its 200x200 size without a layout pass.
        view.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 200, 200);
        view.setOnTouchImageViewListener(new TouchImageView.OnTouchImageViewListener() {
            @Override
            public void onTransformChanged() {
                reports++;
            }
        });
        return view;
    }

    @Test
    public void setTransformZoomsOnThePictureFocusAndKeepsTheZoomInBounds() {
        TouchImageView view = newView();
        view.setTransform(2f, 0.25f, 0.5f);
        assertEquals(2f, view.getCurrentZoom(), 0.001f);
        PointF p = view.getScrollPosition();
        // The scroll position is the focus point as a fraction of the picture, so it matches the
        // fractions passed to setTransform.
        assertEquals(0.25f, p.x, 0.001f);
        assertEquals(0.5f, p.y, 0.001f);

        // A focus too near the edge is pulled in so the picture still fills the view.
        view.setTransform(2f, 0f, 0.5f);
        // At 2x the 200 px wide picture is 400 px wide, and the 200 px view shows half of it. The
        // centre can therefore be no nearer the left edge than 0.25 of the width, so a focus of 0
        // becomes 0.25.
        assertEquals(0.25f, view.getScrollPosition().x, 0.001f);

        view.setTransform(10f, 0.5f, 0.5f);
        // Zoom requests outside the allowed range are clamped to the nearest limit.
        assertEquals(TouchImageView.MAX_ZOOM, view.getCurrentZoom(), 0.001f);
        view.setTransform(0.1f, 0.5f, 0.5f);
        assertEquals(TouchImageView.MIN_ZOOM, view.getCurrentZoom(), 0.001f);
        // With super-min enabled, the lower clamp drops from MIN_ZOOM to SUPER_MIN_ZOOM.
        view.setEnableSuperMin(true);
        view.setTransform(0.1f, 0.5f, 0.5f);
        assertEquals(TouchImageView.SUPER_MIN_ZOOM, view.getCurrentZoom(), 0.001f);

        // Reset returns to the fitted zoom of 1 with the picture centred.
        view.resetTransform();
        assertEquals(1f, view.getCurrentZoom(), 0.001f);
        assertEquals(0.5f, view.getScrollPosition().x, 0.001f);
        // None of the setTransform or reset calls notified the listener; only the touch path in
        // the next test does.
        assertEquals(0, reports);
    }

    @Test
    public void aDragPansAZoomedPictureAndIsReported() {
        TouchImageView view = newView();
        view.setTransform(2f, 0.5f, 0.5f);
        // At 2x part of the picture is hidden to the right, so the view reports that it can scroll
        // that way.
        assertTrue(view.canScrollHorizontally(1));
        long t = SystemClock.uptimeMillis();
        // An 80 px drag to the right in two 40 px moves, with rising event times on one shared
        // down time.
        view.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
        view.onTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 140, 100, 0));
        view.onTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_MOVE, 180, 100, 0));
        view.onTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, 180, 100, 0));

        // Dragging right shows more of the left part, up to the picture's left edge.
        assertTrue(view.getScrollPosition().x < 0.5f);
        // The drag must have notified the listener at least once.
        assertTrue(reports > 0);
        // With the focus clamped to the left edge, 0.25 as traced in the first test, nothing
        // further remains to the left.
        view.setTransform(2f, 0f, 0.5f);
        assertFalse(view.canScrollHorizontally(-1));
    }
}
