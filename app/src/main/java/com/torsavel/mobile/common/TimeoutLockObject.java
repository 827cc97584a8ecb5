/*
 * Process-wide singleton wrapping an int timeout_lock_flag; setLockFlag writes it under a private
 * lock, while readers use the volatile field directly without locking.
 */
package com.torsavel.mobile.common;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class TimeoutLockObject
{
	private static TimeoutLockObject timeoutLockObject = new TimeoutLockObject();	
	private Lock lock = new ReentrantLock();
	public volatile int timeout_lock_flag;
	
	public static TimeoutLockObject getInstance()
	{
		return timeoutLockObject;
	}
	
	public void setLockFlag(int flag) {
        lock.lock();
        timeout_lock_flag = flag;
        lock.unlock();
    }
}
