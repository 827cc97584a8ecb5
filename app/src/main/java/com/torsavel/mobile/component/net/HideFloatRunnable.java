/*
 * Sets the floating layout to GONE, then passes the service's layout params to the window manager
 * so it lays the view out again.
 */
package com.torsavel.mobile.component.net;

import android.view.View;

/**
 * Hides the floating layout.
 */
final class HideFloatRunnable implements Runnable {
	
	HideFloatRunnable(UdpService service){
		this.service = service;
	}
	final UdpService service;
	
	@Override
	public void run() {
		service.floatLayout.setVisibility(View.GONE);
		service.windowManager.updateViewLayout(service.floatLayout, service.layoutParams);
	}

}
