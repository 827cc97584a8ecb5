/*
 * Tracks the app's single current playback state, plus an address string, in static fields shared
 * by every caller in the process. Each query takes the one shared lock, compares status against
 * one or several enum constants, then releases it, so each answer is only a snapshot. Queries
 * group states by phase (playing, played, stoping) and by kind, with mirror kept apart from video,
 * music and photo. Setters log the change with the caller's tag before taking the lock and
 * replacing the value.
 */
package com.torsavel.mobile.common;

import android.util.Log;

import com.torsavel.mobile.util.DebugLog;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public final class AppStatusManager {
    /**
     * Starts as free; only the two setters below change it, and every read in this class happens
     * while holding lock.
     */
    private static EnumAppStatus status = EnumAppStatus.free;
    /**
     * Replaced together with status by setAppStatusWithAddress; setAppStatus leaves it unchanged.
     */
    public static String address = "0.0.0.0";
    /**
     * Guards both status and address; being a ReentrantLock, a thread that already holds it can
     * still call these methods without blocking itself.
     */
    public static Lock lock = new ReentrantLock();
    
    /**
     * The value may change as soon as the lock is released, so a caller that acts on it later can
     * be working from a stale state.
     */
    public static EnumAppStatus getAppStatus() {
        EnumAppStatus ret = null;
        lock.lock();
        ret = status;
        lock.unlock();
        return ret;
    }
    
    /**
     * Reads under the same lock as the setters, so it never sees an address that
     * setAppStatusWithAddress is still writing.
     */
    public static String getAddress() {
        String ret = "";
        lock.lock();
        ret = address;
        lock.unlock();
        return ret;
    }
    
    public static boolean isFree() {
        boolean tag = false;
        lock.lock();
        tag = (status==EnumAppStatus.free);
        lock.unlock();
        return tag;
    }
    
    public static boolean isPlayingMirror() {
        boolean tag = false;
        lock.lock();
        tag = (status == EnumAppStatus.playing_mirror);
        lock.unlock();
        return tag;
    }
    
    public static boolean isPlayedMirror() {
        boolean tag = false;
        lock.lock();
        tag = (status == EnumAppStatus.played_mirror);
        lock.unlock();
        return tag;
    }
    
    public static boolean isStopingMirror() {
        boolean tag = false;
        lock.lock();
        tag = (status == EnumAppStatus.stoping_mirror);
        lock.unlock();
        return tag;
    }
    
    public static boolean isPlayingVideo() {
        boolean tag = false;
        lock.lock();
        tag = (status == EnumAppStatus.playing_video);
        lock.unlock();
        return tag;
    }
    
    public static boolean isPlayedVideo() {
        boolean tag = false;
        lock.lock();
        tag = (status == EnumAppStatus.played_video);
        lock.unlock();
        return tag;
    }
    
    /**
     * Covers the three non-mirror playing states, so it returns exactly what
     * isPlayingNonMirrorMedia returns.
     */
    public static boolean isPlayingVideoMusicOrPhoto() {
        boolean tag = false;
        lock.lock();
        tag = ( (status == EnumAppStatus.playing_video) 
                || (status == EnumAppStatus.playing_music) 
                || (status == EnumAppStatus.playing_photo));
        lock.unlock();
        return tag;
    }
    
    public static boolean isPlayedVideoMusicOrPhoto() {
        boolean tag = false;
        lock.lock();
        tag = ( (status == EnumAppStatus.played_video) 
                || (status == EnumAppStatus.played_music) 
                || (status == EnumAppStatus.played_photo));
        lock.unlock();
        return tag;
    }
    
    public static boolean isPlayingPhoto() {
        boolean tag = false;
        lock.lock();
        tag = (status == EnumAppStatus.playing_photo);
        lock.unlock();
        return tag;
    }
    
    /**
     * Checks the same three played states as isPlayedVideoMusicOrPhoto, so both always return the
     * same result.
     */
    public static boolean isPlayedNonMirrorMedia() {
        boolean tag = false;
        lock.lock();
        tag = ( (status == EnumAppStatus.played_video) 
                || (status == EnumAppStatus.played_music) 
                || (status == EnumAppStatus.played_photo));
        lock.unlock();
        return tag;
    }
    
    public static boolean isPlayedPhoto() {
        boolean tag = false;
        lock.lock();
        tag = (status == EnumAppStatus.played_photo);
        lock.unlock();
        return tag;
    }
    
    public static boolean isPlayingMusic() {
        boolean tag = false;
        lock.lock();
        tag = (status == EnumAppStatus.playing_music);
        lock.unlock();
        return tag;
    }
    
    public static boolean isPlayedMusic() {
        boolean tag = false;
        lock.lock();
        tag = (status == EnumAppStatus.played_music);
        lock.unlock();
        return tag;
    }
    
    /**
     * True for mirror and the three media kinds while starting; free and every played or stoping
     * state give false.
     */
    public static boolean isPlayingAny() {
        boolean ret = false;
        lock.lock();
        ret = ((status == EnumAppStatus.playing_mirror) 
                || (status == EnumAppStatus.playing_video)
                || (status == EnumAppStatus.playing_music)
                || (status == EnumAppStatus.playing_photo));
        lock.unlock();
        return ret;
    }
    
    /**
     * Mirror plus video, music and photo in their played phase; for example played_music gives
     * true, playing_music gives false.
     */
    public static boolean isPlayedAny() {
        boolean ret = false;
        lock.lock();
        ret = ((status == EnumAppStatus.played_mirror) 
                || (status == EnumAppStatus.played_video)
                || (status == EnumAppStatus.played_music)
                || (status == EnumAppStatus.played_photo));
        lock.unlock();
        return ret;
    }
    
    /**
     * The only query here that detects stoping_video, stoping_music or stoping_photo, since there
     * is no per-kind check for those three.
     */
    public static boolean isStopingAny() {
        boolean ret = false;
        lock.lock();
        ret = ((status == EnumAppStatus.stoping_mirror) 
                || (status == EnumAppStatus.stoping_video)
                || (status == EnumAppStatus.stoping_music)
                || (status == EnumAppStatus.stoping_photo));
        lock.unlock();
        return ret;
    }
    
    public static boolean isPlayingNonMirrorMedia() {
        boolean tag = false;
        lock.lock();
        tag = (   (status == EnumAppStatus.playing_video)
               || (status == EnumAppStatus.playing_music)
               || (status == EnumAppStatus.playing_photo));
        lock.unlock();
        return tag;
    }
    
    /**
     * Logs first, then stores the new status under lock. A null argument is stored as given, after
     * which getAppStatus returns null and every boolean query returns false.
     */
    public static void setAppStatus(EnumAppStatus mEnumAppStatus) {
        // The caller tag goes into the debug line so each status change can be traced back to the
        // code that requested it.
        String who = DebugLog.getCallerTag(2);
        // This builder is discarded; only the DebugLog call below produces output.
        new StringBuilder("who=").append(who).append(" called setAppStatusIP(),mEnumAppStatus=")
                .append(mEnumAppStatus);
        DebugLog.log(Log.DEBUG,"AppStatusManager"+",who="+who+" called setAppStatusIP(),"
                +"mEnumAppStatus="+mEnumAppStatus);
        lock.lock();
        status = mEnumAppStatus;
        lock.unlock();
    }
    
    /**
     * Writes both fields inside one locked section, so a thread holding lock across both reads
     * sees either the old pair or the new pair, never one of each.
     */
    public static void setAppStatusWithAddress(EnumAppStatus mEnumAppStatus, 
            String m_addr) {
        String who = DebugLog.getCallerTag(2);
        new StringBuilder("who=").append(who).append(" called setAppStatusIP(),mEnumAppStatus=")
                .append(mEnumAppStatus).append(",m_addr=").append(m_addr);
        DebugLog.log(Log.DEBUG,"AppStatusManager"+",who="+who+" called setAppStatusIP(),"
                +"mEnumAppStatus="+mEnumAppStatus+",m_addr="+m_addr);
        lock.lock();
        address = m_addr;
        status = mEnumAppStatus;
        lock.unlock();
    }

    /**
     * Free plus four kinds (mirror, video, music, photo), each with playing, played and stoping
     * phases; queries here compare by identity, so constant order does not affect them.
     */
    public enum EnumAppStatus {
      free,
      playing_mirror,
      played_mirror,
      stoping_mirror,
      playing_video,
      played_video,
      stoping_video,
      playing_music,
      played_music,
      stoping_music,
      playing_photo,
      played_photo,
      stoping_photo
    }
}
