package com.torsavel.mobile.component.photo;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * Image view the user zooms with two fingers or a double tap and pans with one finger. The zoom is
 * relative to the picture fitted into the view (1 = fitted); the scroll position is the point of
 * the picture at the view centre, as fractions of its width and height. Every change the user makes
 * is reported to the listener.
 */
public class TouchImageView extends ImageView {

    /**
     * Callers override whichever of the two names they use; the view calls both.
     */
    public interface OnTouchImageViewListener {
        default void onTransformChanged() {
        }

        default void onTouchImageViewUpdated() {
        }
    }

    static final float MIN_ZOOM = 1f;
    static final float MAX_ZOOM = 3f;
    /** With super-min on, a pinch may shrink the picture this far below fitted; it springs back. */
    static final float SUPER_MIN_ZOOM = 0.75f;

    private final Matrix matrix = new Matrix();
    /**
     * Stays between lowerZoom() and MAX_ZOOM. It is below MIN_ZOOM only with super-min on, until
     * the spring-back after the gesture.
     */
    private float zoom = MIN_ZOOM;
    /**
     * View coordinates of the picture's top-left corner, for x here and y below. Every apply()
     * with a picture and a size clamps them so the picture stays on screen.
     */
    private float transX;
    private float transY;
    private boolean enableSuperMin;
    /** Transform asked for before the view had a size: zoom, focus x, focus y. */
    private float[] pending;
    /**
     * True from the start of a pinch until the fingers lift, so the finger left down after a pinch
     * does not pan the picture.
     */
    private boolean scaling;
    private ValueAnimator animator;
    private OnTouchImageViewListener listener;
    private ScaleGestureDetector scaleDetector;
    private GestureDetector gestureDetector;

    public TouchImageView(Context context) {
        this(context, null);
    }

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // setImageMatrix only takes effect with ScaleType.MATRIX.
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScaleBegin(ScaleGestureDetector detector) {
                scaling = true;
                return true;
            }

            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                zoomBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                if (!scaling) {
                    // distanceX and distanceY are the old minus the new finger position, so
                    // subtracting them moves the picture with the finger.
                    transX -= distanceX;
                    transY -= distanceY;
                    apply();
                }
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // From any zoom above fitted this goes back to fitted, otherwise to MAX_ZOOM,
                // animated around the tap point.
                animateZoom(zoom > MIN_ZOOM ? MIN_ZOOM : MAX_ZOOM, e.getX(), e.getY());
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                // This fires only after the double-tap window has passed, so the first tap of a
                // double tap does not click.
                return performClick();
            }
        });
    }

    public void setOnTouchImageViewListener(OnTouchImageViewListener listener) {
        this.listener = listener;
    }

    public void setEnableSuperMin(boolean enable) {
        this.enableSuperMin = enable;
    }

    public float getCurrentZoom() {
        return zoom;
    }

    /**
     * The picture point at the centre of the view, x and y from 0 to 1; the centre when empty.
     */
    public PointF getScrollPosition() {
        Drawable d = getDrawable();
        if (d == null || getWidth() == 0 || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0) {
            return new PointF(0.5f, 0.5f);
        }
        // Example: a view 1000 px wide and a picture 500 px wide give fit 2. At zoom 2 the picture
        // is 2000 px, and transX -500 gives (500 + 500) / 2000 = 0.5.
        float scale = fitScale() * zoom;
        return new PointF((getWidth() / 2f - transX) / (d.getIntrinsicWidth() * scale),
                (getHeight() / 2f - transY) / (d.getIntrinsicHeight() * scale));
    }

    /**
     * Zooms to zoom (kept within the bounds) with the picture point (focusX, focusY), given as in
     * getScrollPosition, at the view centre. Not reported to the listener: it comes from outside.
     */
    public void setTransform(float zoom, float focusX, float focusY) {
        Drawable d = getDrawable();
        if (d == null || getWidth() == 0 || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0) {
            pending = new float[]{zoom, focusX, focusY};
            return;
        }
        pending = null;
        cancelAnimation();
        this.zoom = Math.max(lowerZoom(), Math.min(MAX_ZOOM, zoom));
        float scale = fitScale() * this.zoom;
        // This is the inverse of getScrollPosition. apply() may pull the picture back from an
        // edge, so a focus near a border reads back differently.
        transX = getWidth() / 2f - focusX * d.getIntrinsicWidth() * scale;
        transY = getHeight() / 2f - focusY * d.getIntrinsicHeight() * scale;
        apply();
    }

    /**
     * Back to the fitted, centred picture.
     */
    public void resetTransform() {
        pending = null;
        cancelAnimation();
        zoom = MIN_ZOOM;
        // MAX_VALUE is only a start value for apply(). At zoom 1 the picture is no larger than the
        // view on either axis, so clamp centres it. Without a size the value stays until
        // onSizeChanged resets again.
        transX = Float.MAX_VALUE;
        transY = Float.MAX_VALUE;
        apply();
    }

    public void reset() {
        resetTransform();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // A new picture (also a rotated one) starts fitted; the constructor of ImageView may call
        // this before the fields are set.
        if (matrix != null) {
            resetTransform();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A transform asked for early is applied once. Any other size change, such as a rotation,
        // refits the picture.
        if (pending != null) {
            setTransform(pending[0], pending[1], pending[2]);
        } else {
            resetTransform();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Snapshot, so the listener hears only of changes this event made. Animation frames notify
        // on their own.
        float oldZoom = zoom;
        float oldX = transX;
        float oldY = transY;
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            scaling = false;
            // A super-min pinch that ends below fitted springs back around the view centre.
            if (zoom < MIN_ZOOM) {
                animateZoom(MIN_ZOOM, getWidth() / 2f, getHeight() / 2f);
            }
        }
        if (oldZoom != zoom || oldX != transX || oldY != transY) {
            notifyListener();
        }
        return true;
    }

    /**
     * Lets a pager take the swipe only once the picture is at its edge in that direction.
     */
    @Override
    public boolean canScrollHorizontally(int direction) {
        Drawable d = getDrawable();
        if (d == null) {
            return false;
        }
        float width = d.getIntrinsicWidth() * fitScale() * zoom;
        // The one-pixel slack absorbs float rounding, so a picture that just fits, or sits at an
        // edge, lets the pager scroll.
        if (width <= getWidth() + 1) {
            return false;
        }
        // A negative direction asks about content on the left, hidden while transX < 0. A positive
        // one asks about content on the right, hidden while transX + width is beyond the view.
        return direction < 0 ? transX < -1 : transX > getWidth() - width + 1;
    }

    void zoomBy(float factor, float focusX, float focusY) {
        // Example: zoom 2.8 times 1.2 clamps to 3, so the applied factor is 3 / 2.8, about 1.07,
        // and the focus math uses that.
        float newZoom = Math.max(lowerZoom(), Math.min(MAX_ZOOM, zoom * factor));
        float applied = newZoom / zoom;
        zoom = newZoom;
        // Scales the distance from the focus to the picture corner, so the picture point under the
        // focus stays there.
        transX = focusX - (focusX - transX) * applied;
        transY = focusY - (focusY - transY) * applied;
        apply();
    }

    private float lowerZoom() {
        return enableSuperMin ? SUPER_MIN_ZOOM : MIN_ZOOM;
    }

    private void animateZoom(final float target, final float focusX, final float focusY) {
        cancelAnimation();
        animator = ValueAnimator.ofFloat(zoom, target).setDuration(250);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // The animated value is an absolute zoom. Dividing by the current zoom turns it
                // into the factor zoomBy expects.
                zoomBy((Float) animation.getAnimatedValue() / zoom, focusX, focusY);
                notifyListener();
            }
        });
        animator.start();
    }

    private void cancelAnimation() {
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
    }

    private float fitScale() {
        Drawable d = getDrawable();
        if (d == null || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0) {
            return 1f;
        }
        // The smaller ratio fits the whole picture. Example: a view of 1080x1920 and a picture of
        // 2160x1440 give min(0.5, 1.33) = 0.5.
        return Math.min((float) getWidth() / d.getIntrinsicWidth(), (float) getHeight() / d.getIntrinsicHeight());
    }

    /**
     * Keeps the picture on screen (centred on an axis where it is smaller than the view) and shows
     * the matrix.
     */
    private void apply() {
        Drawable d = getDrawable();
        if (d == null || getWidth() == 0) {
            return;
        }
        float scale = fitScale() * zoom;
        transX = clamp(transX, d.getIntrinsicWidth() * scale, getWidth());
        transY = clamp(transY, d.getIntrinsicHeight() * scale, getHeight());
        matrix.setScale(scale, scale);
        matrix.postTranslate(transX, transY);
        setImageMatrix(matrix);
    }

    static float clamp(float trans, float content, float view) {
        if (content <= view) {
            // Example: a view of 1000 and content of 600 give 200 on each side.
            return (view - content) / 2;
        }
        // Keeps trans between view - content and 0. Example: a view of 1000 and content of 1500
        // allow -500 to 0.
        return Math.max(view - content, Math.min(0, trans));
    }

    private void notifyListener() {
        if (listener != null) {
            listener.onTransformChanged();
            listener.onTouchImageViewUpdated();
        }
    }
}
