/*
 * Process-wide singleton holding one volatile int flag, which any thread reads or writes directly
 * through getInstance().
 */
package com.torsavel.mobile.common;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public final class AppStatusHolder {
	private static AppStatusHolder instance = new AppStatusHolder();
	private Lock lock = new ReentrantLock();
	public volatile int flag = 0;

	public static AppStatusHolder getInstance() {
		return instance;
	}
}
