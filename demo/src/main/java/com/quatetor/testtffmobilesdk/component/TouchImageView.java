package com.quatetor.testtffmobilesdk.component;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * ImageView that zooms (pinch, double tap) and pans its picture. The zoom is relative to the
 * picture fitted to the view (1 = fitted), and a position is the point of the picture shown at the
 * view's centre, as fractions (0..1) of its width and height; setZoom takes the same values, so a
 * zoom reported by getCurrentZoom/getScrollPosition can be replayed elsewhere.
 */
public class TouchImageView extends ImageView {

    private static final float MIN_ZOOM = 1f;
    private static final float MAX_ZOOM = 3f;
    private static final float SUPER_MIN_MULTIPLIER = 0.75f;
    private static final float DOUBLE_TAP_ZOOM = 2.5f;

    private Matrix matrix = new Matrix();
    private float normalizedScale = 1f;
    private boolean enableSuperMin = false;
    private OnTouchImageViewListener touchImageViewListener;
    private ScaleGestureDetector scaleDetector;
    private GestureDetector gestureDetector;
    private PointF last = new PointF();
    private float[] pendingZoom; //a setZoom that came before the view had its size

    public interface OnTouchImageViewListener {
        /** Called after the user changed the zoom or the position. */
        void onMove();
    }

    public TouchImageView(Context context) {
        super(context);
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float minZoom = enableSuperMin ? MIN_ZOOM * SUPER_MIN_MULTIPLIER : MIN_ZOOM;
                scaleBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY(), minZoom);
                notifyMove();
                return true;
            }

            @Override
            public void onScaleEnd(ScaleGestureDetector detector) {
                if (normalizedScale < MIN_ZOOM) { //super-min: spring back to the fitted size
                    scaleBy(MIN_ZOOM / normalizedScale, getWidth() / 2f, getHeight() / 2f, MIN_ZOOM);
                    notifyMove();
                }
            }
        });
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                float target = normalizedScale > MIN_ZOOM ? MIN_ZOOM : DOUBLE_TAP_ZOOM;
                scaleBy(target / normalizedScale, e.getX(), e.getY(), MIN_ZOOM);
                notifyMove();
                return true;
            }
        });
    }

    public void setOnTouchImageViewListener(OnTouchImageViewListener l) {
        touchImageViewListener = l;
    }

    public void setEnableSuperMin(boolean enableSuperMin) {
        this.enableSuperMin = enableSuperMin;
    }

    public float getCurrentZoom() {
        return normalizedScale;
    }

    /** The point of the picture at the view's centre, as fractions of the picture's size. */
    public PointF getScrollPosition() {
        Drawable d = getDrawable();
        if (d == null || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0) {
            return new PointF(0.5f, 0.5f);
        }
        Matrix inverse = new Matrix();
        matrix.invert(inverse);
        float[] pt = {getWidth() / 2f, getHeight() / 2f};
        inverse.mapPoints(pt);
        return new PointF(pt[0] / d.getIntrinsicWidth(), pt[1] / d.getIntrinsicHeight());
    }

    /** Back to the picture fitted to the view. */
    public void resetZoom() {
        fitImage();
    }

    /**
     * Zooms to scale (1 = fitted) with the picture point (focusX, focusY), given as fractions of
     * its size, at the view's centre. The listener is not called.
     */
    public void setZoom(float scale, float focusX, float focusY) {
        Drawable d = getDrawable();
        if (getWidth() == 0 || getHeight() == 0 || d == null) {
            pendingZoom = new float[]{scale, focusX, focusY};
            return;
        }
        pendingZoom = null;
        fitImage();
        scaleBy(scale, getWidth() / 2f, getHeight() / 2f, enableSuperMin ? MIN_ZOOM * SUPER_MIN_MULTIPLIER : MIN_ZOOM);
        float[] pt = {focusX * d.getIntrinsicWidth(), focusY * d.getIntrinsicHeight()};
        matrix.mapPoints(pt);
        matrix.postTranslate(getWidth() / 2f - pt[0], getHeight() / 2f - pt[1]);
        fixTranslation();
        setImageMatrix(matrix);
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        fitImage();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fitImage();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                last.set(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_MOVE:
                if (!scaleDetector.isInProgress() && event.getPointerCount() == 1 && normalizedScale > MIN_ZOOM) {
                    matrix.postTranslate(event.getX() - last.x, event.getY() - last.y);
                    fixTranslation();
                    setImageMatrix(matrix);
                    notifyMove();
                }
                last.set(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_POINTER_UP:
                last.set(event.getX(event.getActionIndex() == 0 ? 1 : 0), event.getY(event.getActionIndex() == 0 ? 1 : 0));
                break;
        }
        //let the ViewPager page while the picture is not zoomed in
        getParent().requestDisallowInterceptTouchEvent(normalizedScale > MIN_ZOOM || event.getPointerCount() > 1);
        return true;
    }

    private void notifyMove() {
        if (touchImageViewListener != null) {
            touchImageViewListener.onMove();
        }
    }

    private void fitImage() {
        Drawable d = getDrawable();
        normalizedScale = 1f;
        matrix.reset();
        if (d != null && getWidth() > 0 && getHeight() > 0 && d.getIntrinsicWidth() > 0 && d.getIntrinsicHeight() > 0) {
            float dw = d.getIntrinsicWidth();
            float dh = d.getIntrinsicHeight();
            float s = Math.min(getWidth() / dw, getHeight() / dh);
            matrix.setScale(s, s);
            matrix.postTranslate((getWidth() - dw * s) / 2f, (getHeight() - dh * s) / 2f);
        }
        setImageMatrix(matrix);
        if (pendingZoom != null && d != null && getWidth() > 0) {
            float[] z = pendingZoom;
            setZoom(z[0], z[1], z[2]);
        }
    }

    private void scaleBy(float factor, float focusX, float focusY, float minZoom) {
        float target = Math.max(minZoom, Math.min(MAX_ZOOM, normalizedScale * factor));
        factor = target / normalizedScale;
        normalizedScale = target;
        matrix.postScale(factor, factor, focusX, focusY);
        fixTranslation();
        setImageMatrix(matrix);
    }

    //keeps the picture covering the view where it is larger than it, centred where it is smaller
    private void fixTranslation() {
        Drawable d = getDrawable();
        if (d == null) {
            return;
        }
        RectF r = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        matrix.mapRect(r);
        matrix.postTranslate(fixOffset(r.left, r.right, getWidth()), fixOffset(r.top, r.bottom, getHeight()));
    }

    private static float fixOffset(float start, float end, float viewSize) {
        if (end - start <= viewSize) {
            return (viewSize - (end - start)) / 2f - start;
        }
        if (start > 0) {
            return -start;
        }
        if (end < viewSize) {
            return viewSize - end;
        }
        return 0;
    }
}
