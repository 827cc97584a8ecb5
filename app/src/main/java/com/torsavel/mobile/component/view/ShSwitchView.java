/*
 * Keeps a checked state and a knob fraction that either an animator or a direct set moves between
 * 0 and 1; onDraw reads only the fraction, so colour and knob follow the slide rather than the
 * state. A tap goes from onTouchEvent to performClick, which flips the state through setChecked
 * with animation and notification, while setOn changes it silently.
 */
package com.torsavel.mobile.component.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Rounded on/off switch: a tap flips it (with a sliding knob) and tells the listener.
 */
public class ShSwitchView extends View {

    /**
     * Callers override whichever of the two names they use; the switch calls both.
     */
    public interface OnSwitchStateChangeListener {
        default void onSwitchStateChanged(boolean on) {
        }

        default void onStateChanged(boolean isOn) {
        }
    }

    private static final int ON_COLOR = 0xFF4CD964;
    private static final int OFF_COLOR = 0xFFE5E5E5;

    private boolean on;
    /** Knob place from 0 (off, left) to 1 (on, right). */
    private float fraction;
    /**
     * The running slide, kept so that a new state change can cancel it first.
     */
    private ValueAnimator animator;
    private OnSwitchStateChangeListener listener;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();

    public ShSwitchView(Context context) {
        this(context, null);
    }

    public ShSwitchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(true);
    }

    public void setOnSwitchStateChangeListener(OnSwitchStateChangeListener listener) {
        this.listener = listener;
    }

    public boolean isChecked() {
        return on;
    }

    /**
     * Shows the state without telling the listener.
     */
    public void setOn(boolean on) {
        setChecked(on, false, false);
    }

    public void setChecked(boolean checked, boolean animate, boolean notify) {
        this.on = checked;
        // Cancelling first stops an older slide from writing fraction after this call; the new
        // slide starts from the current fraction, so reversing mid-slide carries on from where the
        // knob is.
        if (animator != null) {
            animator.cancel();
        }
        float target = checked ? 1f : 0f;
        if (animate) {
            animator = ValueAnimator.ofFloat(fraction, target).setDuration(200);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    fraction = (Float) animation.getAnimatedValue();
                    invalidate();
                }
            });
            animator.start();
        } else {
            fraction = target;
            invalidate();
        }
        // Listeners are told at once, before the slide ends, and both interface methods get the
        // same value.
        if (notify && listener != null) {
            listener.onSwitchStateChanged(checked);
            listener.onStateChanged(checked);
        }
    }

    @Override
    public boolean performClick() {
        // super.performClick runs any OnClickListener and accessibility events; true is returned
        // even when the view is disabled and nothing flips.
        super.performClick();
        if (isEnabled()) {
            setChecked(!on, true, true);
        }
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        // While enabled, every event is consumed so that ACTION_UP arrives here; only a lift
        // inside the view's bounds counts as a tap, so a finger dragged off cancels it.
        if (event.getAction() == MotionEvent.ACTION_UP && event.getX() >= 0 && event.getX() <= getWidth()
                && event.getY() >= 0 && event.getY() <= getHeight()) {
            performClick();
        }
        return true;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float density = getResources().getDisplayMetrics().density;
        // Asks for 51 by 31 dp (102 by 62 px at density 2); resolveSize gives way to exact or
        // smaller limits from the parent.
        setMeasuredDimension(resolveSize((int) (51 * density), widthMeasureSpec),
                resolveSize((int) (31 * density), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float w = getWidth() - getPaddingLeft() - getPaddingRight();
        float h = getHeight() - getPaddingTop() - getPaddingBottom();
        float left = getPaddingLeft();
        float top = getPaddingTop();
        float radius = h / 2;
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(blend(OFF_COLOR, ON_COLOR, fraction));
        rect.set(left, top, left + w, top + h);
        canvas.drawRoundRect(rect, radius, radius, paint);

        // The knob radius is half the height less a sixteenth of it, and its centre travels w - h.
        // With w 102 and h 62: radius 31, knob about 27.1, and at fraction 0.5 the centre is at
        // left + 51.
        float inset = h / 16;
        float knob = radius - inset;
        float cx = left + radius + (w - h) * fraction;
        paint.setColor(Color.WHITE);
        canvas.drawCircle(cx, top + radius, knob, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1);
        paint.setColor(0x33000000);
        canvas.drawCircle(cx, top + radius, knob, paint);
    }

    /**
     * Mixes each ARGB channel linearly and truncates; halfway, red goes from 229 (off) toward 76
     * (on) as 229 + (76 - 229) * 0.5 = 152.
     */
    private static int blend(int from, int to, float f) {
        int a = (int) (Color.alpha(from) + (Color.alpha(to) - Color.alpha(from)) * f);
        int r = (int) (Color.red(from) + (Color.red(to) - Color.red(from)) * f);
        int g = (int) (Color.green(from) + (Color.green(to) - Color.green(from)) * f);
        int b = (int) (Color.blue(from) + (Color.blue(to) - Color.blue(from)) * f);
        return Color.argb(a, r, g, b);
    }
}
