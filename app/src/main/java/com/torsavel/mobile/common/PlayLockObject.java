/*
 * Process-wide singleton wrapping an int play_lock_flag; setLockFlag writes it under a private
 * lock, while readers use the volatile field directly.
 */
package com.torsavel.mobile.common;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class PlayLockObject
{
	private static PlayLockObject playLockObject = new PlayLockObject();	
	private Lock lock = new ReentrantLock();
	public volatile int play_lock_flag;
	
	public static PlayLockObject getInstance()
	{
		return playLockObject;
	}
	
	public void setLockFlag(int flag) {
        lock.lock();
        play_lock_flag = flag;
        lock.unlock();
    }
}
