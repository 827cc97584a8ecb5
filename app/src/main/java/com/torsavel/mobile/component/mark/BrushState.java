/*
 * Turns touch events into pencil strokes for a CanvasPanel. A down event starts a stroke in a slot
 * of strokeArray and queues it in pendingStrokes. Move events extend that stroke with smoothed
 * segments, drawn straight onto the panel's frame canvas. An up event closes the stroke, moves
 * every pending stroke into the panel's committed list and recomposes the frame over their
 * combined bounds. The arrays prevXs, prevYs and pointerMoved hold, for each slot, the last point
 * and whether the stroke has moved yet.
 */
package com.torsavel.mobile.component.mark;

import android.graphics.Rect;
import android.view.MotionEvent;

import java.util.ArrayList;

public final class BrushState {

    /**
     * Static, so one lock guards pendingStrokes across every BrushState instance; the add in
     * startStroke and the drain in finishStroke both hold it.
     */
    private static final Object stateLock = new Object();
    protected float lastX;
    protected float lastY;
    protected float pressure;
    // internal states
    String stateName = "BaseBrushState";
    protected int color = 0xFFFF0000;
    protected float width = 2.0F;
    protected boolean touching = false;
    private boolean[] pointerMoved = new boolean[20];
    protected int pointerIndex = 0;
    private float[] prevXs = new float[20];
    private float[] prevYs = new float[20];
    private CanvasPanel panel;
    protected PencilStroke[] strokeArray;
    protected ArrayList<PencilStroke> pendingStrokes;

    public BrushState(CanvasPanel panel) {
        this.panel = panel;
        strokeArray = new PencilStroke[10];
        pendingStrokes = new ArrayList<PencilStroke>();
    }

    /**
     * Stores the start point as both the last point and the slot's previous point, and clears the
     * moved flag so the next move is drawn without the jitter filter.
     */
    private void startStroke(float x, float y) {
        lastX = x;
        lastY = y;
        int index = pointerIndex;

        strokeArray[index] = new PencilStroke(color, width);
        strokeArray[index].begin(x, y);
        synchronized (stateLock) {
            pendingStrokes.add(strokeArray[index]);
        }
        prevXs[index] = x;
        prevYs[index] = y;
        pointerMoved[index] = false;
    }

    public final void setWidth(float w) {
        width = w;
    }

    public final void setColor(int c) {
        color = c;
    }

    /**
     * Coordinates are cut to whole pixels before use. Only down, move and up are handled; any
     * other action changes nothing but pressure. True is always returned, so the event counts as
     * consumed.
     */
    public final boolean handleMotion(MotionEvent event) {
        int pointerIndex = event.getActionIndex();
        int x = (int) event.getX(pointerIndex);
        int y = (int) event.getY(pointerIndex);
        pressure = event.getPressure(pointerIndex);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                // Moves that arrive before any down event are ignored.
                if (touching) {
                    handleDraw(x, y);
                }
                break;

            case MotionEvent.ACTION_DOWN:
                touching = true;
                startStroke(x, y);
                break;

            case MotionEvent.ACTION_UP:
                if (touching) {
                    lastX = x;
                    lastY = y;
                    finishStroke();
                }
                touching = false;
                break;
        }
        return true;
    }

    private void handleDraw(float curX, float curY) {
        // A move with no stroke in slot 0 starts a stroke at this point instead of drawing.
        if (strokeArray == null || strokeArray[0] == null) {
            startStroke(curX, curY);
            return;
        }

        int j = pointerIndex;
        float dx = curX - prevXs[j];
        float dy = curY - prevYs[j];
        prevXs[j] = curX;
        prevYs[j] = curY;
        float vel = (float) Math.sqrt(dx * dx + dy * dy);
        // The filter runs only from the second move on. With a factor of 2 a point is dropped when
        // vel is below 0.4: a step of 0.3 gives a delta of -1.7, past 1.6, so it is skipped, while
        // a step of 1 gives -1 and is drawn. Skipped points still update prevXs and prevYs.
        if (pointerMoved[j]) {
            // skip points that moved far less than the expected step
            float velocityFactor = 2.0F;
            float delta = vel - velocityFactor;
            if (delta < 0.0F && Math.abs(delta) > 0.8 * Math.abs(velocityFactor)) {
                return;
            }
        }
        pointerMoved[j] = true;
        // smoothTo returns the area touched, which is queued so the refresh thread copies only
        // that part of the frame to the surface.
        Rect rect = strokeArray[j].smoothTo(curX, curY);
        strokeArray[j].drawSegment(panel.getFrameCanvas());
        panel.addDirtyRect(rect);
    }

    private void finishStroke() {
        int i = pointerIndex;

        // A stroke that is already finished or was never started is left alone, so a repeated up
        // event does nothing.
        if (strokeArray[i] == null || strokeArray[i].isFinished()) {
            return;
        }
        if (pointerMoved[i]) {
            pointerMoved[i] = false;
        }
        strokeArray[i].lineTo(lastX, lastY);
        strokeArray[i].drawSegment(panel.getFrameCanvas());
        strokeArray[i].finish();
        Rect rect = new Rect();
        synchronized (stateLock) {
            // With nothing pending, the whole frame is recomposed and nothing is committed.
            if (!pendingStrokes.isEmpty()) {
                for (PencilStroke stroke : pendingStrokes) {
                    rect.union(stroke.getBounds());
                }
            } else {
                panel.drawFrame(null);
                return;
            }

            // Committed strokes are redrawn in full by drawFrame; clearing pendingStrokes inside
            // the lock keeps a stroke from being committed twice.
            for (PencilStroke stroke : pendingStrokes) {
                panel.getStrokes().add(stroke);
            }
            pendingStrokes.clear();
            panel.drawFrame(rect);
        }
    }
}
