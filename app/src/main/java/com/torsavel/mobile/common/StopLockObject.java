/*
 * Process-wide singleton wrapping an int stop_lock_flag; setLockFlag writes it under a private
 * lock, while readers use the volatile field directly.
 */
package com.torsavel.mobile.common;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class StopLockObject
{

	private static StopLockObject stopLockObject = new StopLockObject();	
	private Lock lock = new ReentrantLock();
	
	public volatile int stop_lock_flag;

	public static StopLockObject getInstance()
	{
		return stopLockObject;
	}

	public void setLockFlag(int flag) {
        lock.lock();
        stop_lock_flag = flag;
        lock.unlock();
    }

}
