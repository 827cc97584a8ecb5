/*
 * Keeps an off-screen frame bitmap for a SurfaceView, plus a background thread that copies changed
 * regions of it to the surface. Callers report changed regions through a bounded queue of rects.
 * RefreshThread takes them, merges whatever has piled up and posts that area of the frame.
 * drawFrame rebuilds the frame from cacheBitmap plus every committed stroke, while BrushState
 * draws live segments directly onto the frame canvas. initSurface must run before touches or
 * drawing, because it creates the bitmaps, canvases and brush.
 */
package com.torsavel.mobile.component.mark;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public final class CanvasPanel {

    /**
     * Static, so it is shared by every panel. It is held while the frame is rebuilt and while it
     * is copied to the surface, so a copy never shows a half-composed frame.
     */
    private static Lock canvasLock = new ReentrantLock();
    private static int defaultColor = 0xFFFF0000; // red
    protected Rect dirtyRect;
    protected RefreshThread refreshThread;
    private Bitmap cacheBitmap;
    private int clearColor = 0;
    private Context context = null;
    private Canvas cacheCanvas = null;
    private Canvas frameCanvas = null;
    private Bitmap frameBitmap;
    private Paint bitmapPaint;
    private SurfaceHolder surfaceHolder = null;
    private int surfaceWidth = 0;
    private int surfaceHeight = 0;
    public boolean ready = false;
    List<PencilStroke> strokes = Collections.synchronizedList(new ArrayList<PencilStroke>());
    float strokeWidth = 2.0F;
    /**
     * Holds up to 60 rects; offer drops a rect when the queue is full instead of blocking the
     * drawing thread.
     */
    protected BlockingQueue<Rect> dirtyQueue = new ArrayBlockingQueue<Rect>(60);
    private BrushState brushState;

    public CanvasPanel(Context context) {
        this.context = context;
        brushState = new BrushState(this);
    }

    /**
     * Queues the full-surface rect set in initSurface, which asks for the whole frame to be
     * posted.
     */
    private void markDirty() {
        dirtyQueue.offer(dirtyRect);
    }

    /**
     * The lock guards only the read of the reference; drawing on the returned canvas is not done
     * under it.
     */
    public final Canvas getFrameCanvas() {
        canvasLock.lock();
        Canvas canvas = frameCanvas;
        canvasLock.unlock();
        return canvas;
    }

    public final List<PencilStroke> getStrokes() {
        if (strokes == null) {
            strokes = new ArrayList<PencilStroke>();
        }
        return strokes;
    }

    public final void addDirtyRect(Rect rect) {
        dirtyQueue.offer(rect);
    }

    /**
     * Called with the surface size. A second call keeps a running refresh thread but replaces the
     * bitmaps, canvases and brush, so any stroke in progress is dropped.
     */
    public final void initSurface(SurfaceHolder firstHolder, int width, int height) {
        dirtyRect = new Rect(0, 0, width, height);
        if (refreshThread == null || !refreshThread.isAlive()) {
            refreshThread = new RefreshThread();
            refreshThread.start();
        }

        bitmapPaint = new Paint();
        // SRC mode copies frame pixels to the surface as they are, alpha included, instead of
        // blending them over the old contents.
        bitmapPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
        surfaceHolder = firstHolder;
        frameCanvas = new Canvas();
        // Clears the anti-alias and bitmap-filter flags from every paint drawn on the frame
        // canvas.
        frameCanvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
        surfaceWidth = width;
        surfaceHeight = height;
        frameBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        frameCanvas.setBitmap(frameBitmap);
        Canvas canvas = firstHolder.lockCanvas();
        if (canvas != null) {
            canvas.setBitmap(frameBitmap);
            firstHolder.unlockCanvasAndPost(canvas);
        }

        brushState = new BrushState(this);
        brushState.setColor(defaultColor);
        brushState.setWidth(strokeWidth);
        cacheCanvas = new Canvas();
        cacheBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        cacheCanvas.setBitmap(cacheBitmap);
        // The frame starts filled with clearColor, which is 0 here and so fully transparent, and
        // the whole surface is queued for posting.
        if (cacheCanvas != null) {
            frameCanvas.drawColor(clearColor);
            markDirty();
        }
        ready = true;
    }

    /** Ends the refresh thread; call when the panel is discarded. */
    public final void release() {
        if (refreshThread != null) {
            refreshThread.running = false;
            refreshThread.interrupt();
        }
    }

    public final boolean dispatchTouch(MotionEvent e) {
        brushState.handleMotion(e);
        return true;
    }

    /**
     * Pass null to rebuild the whole frame; otherwise only the given area is redrawn, by clipping
     * the frame canvas to it.
     */
    public final void drawFrame(Rect dirtyRect) {
        if (frameBitmap == null || frameBitmap.isRecycled()) {
            return;
        }
        if (dirtyRect != null) {
            // An empty or inverted rect, such as left 5 and right 5, redraws nothing and only
            // queues the full surface to be posted again.
            if (dirtyRect.left >= dirtyRect.right || dirtyRect.top >= dirtyRect.bottom) {
                markDirty();
                return;
            }
            frameCanvas.save();
            frameCanvas.clipRect(dirtyRect);
        }

        canvasLock.lock();
        if (dirtyRect != null) {
            frameCanvas.drawBitmap(cacheBitmap, dirtyRect, dirtyRect, null);
        } else {
            frameCanvas.drawBitmap(cacheBitmap, 0, 0, null);
        }

        // Draws from a snapshot, so strokes committed by another thread during the loop wait for
        // the next frame.
        List<PencilStroke> strokeArray = new ArrayList<PencilStroke>(getStrokes());
        for (PencilStroke stroke : strokeArray) {
            stroke.drawFull(frameCanvas);
        }
        canvasLock.unlock();

        if (dirtyRect != null) {
            frameCanvas.restore();
        }
        // Queues the full surface, not just the clipped area.
        markDirty();
    }

    /**
     * The only consumer of dirtyQueue; each pass merges queued rects and posts that area of the
     * frame.
     */
    private final class RefreshThread extends Thread {

        private boolean running = true;

        private RefreshThread() {
        }

        @Override
        public final void run() {
            super.run();
            Rect updateRect = new Rect();
            // The loop ends when release clears the running flag and interrupts take.
            while (running) {
                Rect nextRect;
                Rect takenRect = null;
                try {
                    takenRect = dirtyQueue.take();
                } catch (InterruptedException ie) {
                    ie.printStackTrace();
                }
                if (takenRect == null) {
                    break;
                }
                updateRect.set(takenRect);
                // if there is more, take the whole update area
                int size = dirtyQueue.size();
                if (size > 0) {
                    for (int i = 0; i < size; i++) {
                        try {
                            nextRect = dirtyQueue.take();
                        } catch (InterruptedException ie) {
                            ie.printStackTrace();
                            nextRect = null;
                        }
                        if (nextRect != null) {
                            updateRect.union(nextRect);
                        }
                    }
                }
                if (frameBitmap != null && !frameBitmap.isRecycled()) {
                    canvasLock.lock();
                    try {
                        // only draw the surface view
                        Canvas canvas = surfaceHolder.lockCanvas(updateRect);
                        if (canvas == null) {
                            // The surface is unavailable, so the full area is requeued to be
                            // posted once it is available.
                            dirtyQueue.offer(dirtyRect);
                        } else {
                            canvas.drawBitmap(frameBitmap, 0.0F, 0.0F, bitmapPaint);
                            surfaceHolder.unlockCanvasAndPost(canvas);
                        }
                    } finally {
                        // A surface released mid-copy throws; the shared lock is freed all the same.
                        canvasLock.unlock();
                    }
                }
            }
        }
    }
}
