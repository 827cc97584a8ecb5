/*
 * Records one freehand stroke as Android paths. begin starts both paths at the touch point. Each
 * smoothTo or lineTo call then rewrites segmentPath with only the newest piece and appends that
 * same piece to fullPath. Each call returns an integer rectangle around the changed area, grown by
 * the stroke width, so a caller can redraw just that area with drawSegment or repaint everything
 * with drawFull.
 */
package com.torsavel.mobile.component.mark;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;

public final class PencilStroke {
	protected boolean finished = false;
	public int color = Color.RED;
	public float strokeWidth = 2;
	protected transient Path segmentPath;
	protected transient Path fullPath;
	protected transient float lastX;
	protected transient float lastY;
	protected transient Paint paint;
	private Rect dirtyRect = new Rect();
	static String typeName = "PencilInk";
	
	public PencilStroke(int color, float strokeWidth) {
		this.color = color;
		this.strokeWidth = strokeWidth;
		this.paint = new Paint();
		this.paint.setAntiAlias(true);
		this.paint.setStrokeWidth(strokeWidth);
		this.paint.setColor(color);
		this.paint.setStyle(Paint.Style.STROKE);
		this.paint.setStrokeJoin(Paint.Join.ROUND);
		this.paint.setStrokeCap(Paint.Cap.ROUND);
	}
	
	/**
	 * Scratch rectangle shared by every stroke for computeBounds, so no RectF is allocated on each
	 * call.
	 */
	private static RectF boundsBuffer = new RectF();
	// Bounds of the whole stroke, grown by the stroke width
	public final Rect getBounds(){
		RectF rectF = boundsBuffer;
		fullPath.computeBounds(rectF, false);
		// The padding is 1 plus the width, truncated: a width of 2 gives 3, so a path whose left
		// edge is 10.5 yields a rect left of 7.
		int inflationAmount = (int )(1 + strokeWidth);
		dirtyRect.set(
				(int)(rectF.left - inflationAmount), 
				(int)(rectF.top - inflationAmount), 
				(int)(rectF.right + inflationAmount), 
				(int)(rectF.bottom + inflationAmount));
		// A copy is returned because later calls overwrite dirtyRect.
		return new Rect(dirtyRect);
	}
	
	// Start point of the next curve segment
	protected transient float anchorX;
	protected transient float anchorY;
	/**
	 * Example: with last and anchor at (0,0) and a new point (10,4), the curve ends at the
	 * midpoint (5,2), and the call stores anchor (5,2) and last (10,4). The new point itself is
	 * only reached by a later call.
	 */
	public final Rect smoothTo(float x, float y) {
		// Midpoint between the previous point and the new one
		float previousMiddleX = (lastX + x) / 2;
		float previousMiddleY = (lastY + y) / 2;
		
		// Curve from the anchor, shaped by the previous point, to the midpoint
		if (segmentPath == null){
			segmentPath = new Path();
		} 
		segmentPath.reset();
		segmentPath.moveTo(anchorX, anchorY);
		segmentPath.cubicTo(anchorX, anchorY, lastX, lastY, previousMiddleX, previousMiddleY);
		fullPath.moveTo(anchorX, anchorY);
		fullPath.cubicTo(anchorX, anchorY, lastX, lastY, previousMiddleX, previousMiddleY);
		
		// The midpoint becomes the next anchor
		lastX = x;
		lastY = y;
		anchorX = previousMiddleX;
		anchorY = previousMiddleY;
		
		RectF rectF = boundsBuffer;
		segmentPath.computeBounds(rectF, false);
		int inflationAmount = (int )(1 + strokeWidth);
		dirtyRect.set(
				(int)(rectF.left - inflationAmount), 
				(int)(rectF.top - inflationAmount), 
				(int)(rectF.right + inflationAmount), 
				(int)(rectF.bottom + inflationAmount));
        return new Rect(dirtyRect);
	}
	
	public final void finish() {
         this.finished = true;
	}
	
	/**
	 * Must run before the other drawing calls, since it creates fullPath, which smoothTo, lineTo,
	 * getBounds and drawFull use without a null check.
	 */
	public final void begin(float x, float y) {
        this.anchorX = this.lastX = x;
        this.anchorY = this.lastY = y;
        segmentPath = new Path();
        fullPath = new Path();
        fullPath.moveTo(x, y);
	}
	
	public final void drawFull(Canvas canvas) {
		canvas.drawPath(fullPath, paint);
	}
	
	public final boolean isFinished() {
		return finished;
	}
	
	public final Rect lineTo(float x, float y) {
		if (lastX == x && lastY == y) {
			// The points must be distinct - apply fudge factor
			x += 0.1F;
		}
		segmentPath.reset();
		segmentPath.moveTo(anchorX, anchorY);
		segmentPath.lineTo(x, y);
		fullPath.moveTo(anchorX, anchorY);
		fullPath.lineTo(x, y);
		return getBounds();
	}
	
	public final void drawSegment(Canvas canvas) {
		if (canvas != null && segmentPath != null) {
			canvas.drawPath(segmentPath, paint);
		}
	}	
}
