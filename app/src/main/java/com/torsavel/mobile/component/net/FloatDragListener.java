/*
 * Moves the floating view up and down with the finger. The down event stores the raw screen Y and
 * the touch offset inside the view in the service, and later move events place the view's top at
 * the raw Y minus that offset. Every branch returns false, so the touch is never consumed.
 */
package com.torsavel.mobile.component.net;

import android.view.MotionEvent;
import android.view.View;

/**
 * Lets the floating view be dragged up and down.
 */
final class FloatDragListener implements View.OnTouchListener {
	
	FloatDragListener(UdpService service){
		this.udpService = service;
	}
	
	UdpService udpService;
	
	@Override
	public boolean onTouch(View v, MotionEvent motionEvent) {
		final float fingerMovedY = motionEvent.getRawY();
		if(motionEvent.getActionMasked() == MotionEvent.ACTION_DOWN){
			udpService.downRawY = fingerMovedY;
			udpService.downViewY = motionEvent.getY();
		}else if(motionEvent.getActionMasked() == MotionEvent.ACTION_MOVE
			&& Math.abs(fingerMovedY - udpService.downRawY) > 15){
			if( fingerMovedY - udpService.downViewY <= 0 ){
				// The view would move past the top edge; leave it where it is
			}else if (udpService.screenHeight - (int)motionEvent.getRawY() < 300) {
				return false;
			}else{
				udpService.floatParams.y =(int)(fingerMovedY - udpService.downViewY);
				udpService.floatWindowManager.updateViewLayout(udpService.floatView, udpService.floatParams);
			}
		}else if(motionEvent.getActionMasked() == MotionEvent.ACTION_UP){
			if (Math.abs(fingerMovedY - udpService.downRawY) < 15) {
				return false;
			}
		}
		return false;
	}

}
