/*
 * Sets the floating layout to VISIBLE and calls updateViewLayout with the service's layout params
 * so the window manager applies the change.
 */
package com.torsavel.mobile.component.net;

import android.view.View;

/**
 * Shows the floating layout.
 */
final class ShowFloatRunnable implements Runnable {
	
	ShowFloatRunnable(UdpService service){
		this.service = service;
	}
	final UdpService service;
	
	@Override
	public void run() {
		service.floatLayout.setVisibility(View.VISIBLE);
		service.windowManager.updateViewLayout(service.floatLayout, service.layoutParams);
	}

}
