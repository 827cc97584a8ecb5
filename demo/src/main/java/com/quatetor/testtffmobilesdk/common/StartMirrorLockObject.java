/*
 * Lets threads share one eagerly created instance whose lock_flag writes go through a
 * ReentrantLock.
 */
package com.quatetor.testtffmobilesdk.common;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 *  开启镜像服务的锁对象
 */
public final class StartMirrorLockObject {

    private Lock lock;
    private static StartMirrorLockObject lockObject = new StartMirrorLockObject();
    public volatile int lock_flag;
    
    public StartMirrorLockObject(){
        lock = new ReentrantLock();
    }
    
    public static StartMirrorLockObject getInstance(){
        return lockObject;
    }

    /**
     * The lock guards only this write; lock_flag is volatile, so readers see the latest value
     * without locking.
     */
    public void setLockFlag(int flag){
        lock.lock();
        lock_flag = flag;
        lock.unlock();
    }
}
