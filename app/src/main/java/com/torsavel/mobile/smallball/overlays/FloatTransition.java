/*
 * Setters store the start and end width, height and corner radius plus the colours. prepare builds
 * a GradientDrawable in the start shape and sets it as the content's background. start then runs a
 * 200 ms animation from 0 to 1 that reshapes that same drawable and the window together. The
 * setters must come before prepare or start, since the colours and starting radius are read only
 * when the drawable is built.
 */
package com.torsavel.mobile.smallball.overlays;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.graphics.drawable.GradientDrawable;
import android.view.WindowManager;

/**
 * Animates an overlay window from one size and corner radius to another (panel to ball and back),
 * painting it with a rounded background on the way, then tells the listener.
 */
public class FloatTransition {

    /**
     * The overlay whose content gets the background and whose window is resized.
     */
    private final FloatingActionButton button;
    private int fromWidth;
    private int toWidth;
    private int fromHeight;
    private int toHeight;
    private float fromRadius;
    private float toRadius;
    private int bgColor;
    private int strokeColor;
    private GradientDrawable background;
    private TransitionListener listener;

    public FloatTransition(FloatingActionButton button) {
        this.button = button;
    }

    public void setFromWidth(int fromWidth) {
        this.fromWidth = fromWidth;
    }

    public void setToWidth(int toWidth) {
        this.toWidth = toWidth;
    }

    public void setFromHeight(int fromHeight) {
        this.fromHeight = fromHeight;
    }

    public void setToHeight(int toHeight) {
        this.toHeight = toHeight;
    }

    public void setFromRadius(float fromRadius) {
        this.fromRadius = fromRadius;
    }

    public void setToRadius(float toRadius) {
        this.toRadius = toRadius;
    }

    public void setBgColor(int bgColor) {
        this.bgColor = bgColor;
    }

    public void setStrokeColor(int strokeColor) {
        this.strokeColor = strokeColor;
    }

    public void setListener(TransitionListener listener) {
        this.listener = listener;
    }

    /**
     * Builds the background in the starting shape and puts it on the content.
     */
    public void prepare() {
        background = new GradientDrawable();
        background.setColor(bgColor);
        // The outline is one dp wide, rounded down, but never under one pixel.
        background.setStroke(Math.max(1, (int) button.getResources().getDisplayMetrics().density), strokeColor);
        background.setCornerRadius(fromRadius);
        if (button.getContentView() != null) {
            button.getContentView().setBackground(background);
        }
    }

    public void start() {
        // A background already prepared is reused, so colour changes made after prepare do not
        // show.
        if (background == null) {
            prepare();
        }
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f).setDuration(200);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float f = (Float) animation.getAnimatedValue();
                background.setCornerRadius(fromRadius + (toRadius - fromRadius) * f);
                // The window is resized only while it is attached with window params; otherwise
                // only the corners change. Width 200 to 60 at f 0.5 gives 130.
                if (button.getLayoutParams() instanceof WindowManager.LayoutParams && button.getParent() != null) {
                    WindowManager.LayoutParams lp = (WindowManager.LayoutParams) button.getLayoutParams();
                    lp.width = Math.round(fromWidth + (toWidth - fromWidth) * f);
                    lp.height = Math.round(fromHeight + (toHeight - fromHeight) * f);
                    button.getWindowManager().updateViewLayout(button, lp);
                }
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // onEnd follows the final frame, when the window already has its end size.
                if (listener != null) {
                    listener.onEnd();
                }
            }
        });
        animator.start();
    }
}
