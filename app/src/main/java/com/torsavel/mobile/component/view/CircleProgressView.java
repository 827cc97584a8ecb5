/*
 * Draws a faint full ring as the track and, over it, an arc for progress out of maxProgress; each
 * setter stores its value and calls invalidate, so the next onDraw repaints.
 */
package com.torsavel.mobile.component.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Ring that fills clockwise from the top as progress goes from 0 to the maximum.
 */
public class CircleProgressView extends View {

    private int maxProgress = 100;
    private int progress;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();

    public CircleProgressView(Context context) {
        this(context, null);
    }

    public CircleProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
    }

    public void setMaxProgress(int maxProgress) {
        this.maxProgress = maxProgress;
        invalidate();
    }

    public void setProgress(int progress) {
        this.progress = progress;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float stroke = 3 * getResources().getDisplayMetrics().density;
        // Shrinking the square by one stroke width keeps the stroke, which is centred on the
        // oval's edge, inside the view; the square is centred when the view is not square.
        float size = Math.min(getWidth(), getHeight()) - stroke;
        float left = (getWidth() - size) / 2;
        float top = (getHeight() - size) / 2;
        oval.set(left, top, left + size, top + size);
        paint.setStrokeWidth(stroke);
        paint.setColor(0x33FFFFFF);
        canvas.drawArc(oval, 0, 360, false, paint);
        // A zero or negative maximum skips the arc, so nothing divides by zero. Progress is capped
        // at the maximum: 25 of 100 sweeps 90 degrees clockwise from -90, the top.
        if (maxProgress > 0 && progress > 0) {
            paint.setColor(0xFF1E90FF);
            canvas.drawArc(oval, -90, 360f * Math.min(progress, maxProgress) / maxProgress, false, paint);
        }
    }
}
