/*
 * A custom view for freehand drawing. Points passed to handleTouch build a Path of quadratic
 * curves, which onDraw shows over a backing bitmap, and on lift the path is painted into that
 * bitmap. Pen colour, width, alpha and an eraser mode all act on one shared Paint. When the
 * boolean preference device_feature_pro is set, finished strokes stay on screen and the bitmap is
 * cleared 1500 ms after the last lift. The bitmap starts at 1×1 and is recreated at the view size
 * in onSizeChanged.
 */
package com.torsavel.mobile.component.mark;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class Paintview extends View {

    private int penColor = 0xffff0000;
    private float strokeWidth = 4F;
    private boolean autoFade;
    private long lastStrokeTime;
    private int width = 1;
    private int height = 1;
    private Path path;
    private Bitmap bitmap;
    private Canvas bitmapCanvas;
    private Paint bitmapPaint;
    private Paint paint;
    private boolean drawing;
    private boolean eraserMode = false;
    private float lastX, lastY; // 用于对比两次触摸坐标，若移动大于阈值，则进行绘制

    public Paintview(Context context) {
        super(context);
        initView(context);
    }

    public Paintview(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public Paintview(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    /**
     * Shared by all constructors. It reads the fade preference once, so changing the preference
     * later has no effect on this view.
     */
    private void initView(Context context) {
        paint = new Paint();
        bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
        paint.setAntiAlias(true);
        paint.setDither(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setColor(penColor);
        paint.setStrokeWidth(strokeWidth);
        autoFade = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("device_feature_pro", false);
        if (autoFade) {
            paint.setColor(penColor);
        }
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
        bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmapCanvas = new Canvas(bitmap);
        bitmapCanvas.drawColor(0x00000000);
        path = new Path();
    }

    /**
     * Replaces the bitmap with a blank one of the current size instead of erasing it, and drops
     * the live path.
     */
    private void clearBitmap() {
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
        bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmapCanvas = new Canvas(bitmap);
        path.reset();
        path.addCircle(0, 0, 0, Path.Direction.CCW);
        invalidate();
    }

    @Override
    public void onDraw(Canvas canvas) {
        // Committed strokes are drawn first, then the stroke in progress on top.
        canvas.drawBitmap(bitmap, 0, 0, bitmapPaint);
        canvas.drawPath(path, paint);
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        width = w;
        height = h;
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
        bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmapCanvas = new Canvas(bitmap);
        path.reset();
        invalidate();
    }

    /**
     * Takes an int, so it overloads the view's float setAlpha rather than overriding it, and
     * changes only the pen.
     */
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    public void setColor(int color) {
        paint.setColor(color);
    }

    /**
     * The eraser paints with CLEAR at a fixed width of 30, punching transparent pixels into the
     * bitmap; turning it off restores strokeWidth.
     */
    public void setEraser(boolean eraser) {
        eraserMode = eraser;
        if (eraserMode) {
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
            paint.setStrokeWidth(30);
        } else {
            paint.setXfermode(null);
            paint.setStrokeWidth(strokeWidth);
        }
    }

    /**
     * Changes only the paint, not strokeWidth, so leaving eraser mode brings back the width from
     * setPenWidth instead.
     */
    public void setLine(int width) {
        paint.setStrokeWidth(width);
    }

    public void setPenColor(int color) {
        penColor = color;
        paint.setColor(color);
    }

    public void setPenWidth(float width) {
        strokeWidth = width;
        paint.setStrokeWidth(width);
    }

    public final void clear() {
        clearBitmap();
    }

    /**
     * Takes view coordinates and the masked action; actions other than down, move and up are
     * accepted without a redraw.
     */
    public final boolean handleTouch(float x, float y, int mask) {
        switch (mask) {
            case MotionEvent.ACTION_DOWN:
                drawing = true;
                path.moveTo(x, y);
                lastX = x;
                lastY = y;
                return true;

            case MotionEvent.ACTION_MOVE:
                final float dx = Math.abs(x - lastX);
                final float dy = Math.abs(y - lastY);
                // Skips only an exact repeat of the last point.
                if (dx > 0 || dy > 0) {
                    // Curves toward the midpoint, with the last touch as the control point. From
                    // (0,0) to (10,4) the segment ends at (5,2), and the next move starts from
                    // there, which smooths the corners.
                    path.quadTo(lastX, lastY, (lastX + x) / 2, (lastY + y) / 2);
                    lastX = x;
                    lastY = y;
                }
                break;

            case MotionEvent.ACTION_UP:
                // Closes the path to the lift point, then paints the whole path into the bitmap so
                // it stays after the path is reset.
                path.lineTo(x, y);
                bitmapCanvas.drawPath(path, paint);
                if (!autoFade) {
                    invalidate();
                    path.reset();
                    lastX = 0;
                    lastY = 0;
                }

                // In fade mode the path is not reset here, so it stays visible until clearBitmap
                // runs 1500 ms after the last stroke ends; a stroke begun meanwhile keeps it.
                if (autoFade) {
                    lastStrokeTime = SystemClock.uptimeMillis();
                    drawing = false;
                    postDelayed(new Runnable() {
                        @Override
                        public final void run() {
                            // Each lift posts its own check, and an earlier check sees the newer
                            // lastStrokeTime and skips. With lifts at 1000 and 2000 ms, the first
                            // check runs at 2500, finds only 500 ms elapsed and does nothing; the
                            // second runs at 3500 and clears.
                            if (!drawing && SystemClock.uptimeMillis() - lastStrokeTime >= 1500) {
                                clearBitmap();
                            }
                        }
                    }, 1500);
                    return true;
                }
                break;

            default:
                return true;
        }
        invalidate();
        return true;
    }
}
