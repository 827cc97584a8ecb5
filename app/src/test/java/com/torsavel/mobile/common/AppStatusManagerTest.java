/*
 * Walks the static AppStatusManager through three states and checks how its query methods group
 * them. It starts free, then a mirror-playing state that records an address, then a played-photo
 * state that keeps that address, and ends in a stopping state that is neither played nor free. The
 * steps share one status, so each assertion depends on the calls before it.
 */
package com.torsavel.mobile.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.torsavel.mobile.common.AppStatusManager.EnumAppStatus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AppStatusManagerTest {
    @Test
    public void statesGroupByPhaseAndMediaKind() {
        assertTrue(AppStatusManager.isFree());
        AppStatusManager.setAppStatusWithAddress(EnumAppStatus.playing_mirror, "127.0.0.2");
        assertEquals("127.0.0.2", AppStatusManager.getAddress());
        assertTrue(AppStatusManager.isPlayingAny());
        // Mirroring counts as playing something, but not as playing video, music or photo.
        assertFalse(AppStatusManager.isPlayingVideoMusicOrPhoto());

        AppStatusManager.setAppStatus(EnumAppStatus.played_photo);
        // setAppStatus without an address leaves the address from the mirror step in place.
        assertEquals("127.0.0.2", AppStatusManager.getAddress());
        assertTrue(AppStatusManager.isPlayedAny() && AppStatusManager.isPlayedVideoMusicOrPhoto());
        assertFalse(AppStatusManager.isPlayingAny());

        AppStatusManager.setAppStatus(EnumAppStatus.stoping_music);
        assertTrue(AppStatusManager.isStopingAny());
        assertFalse(AppStatusManager.isPlayedAny() || AppStatusManager.isFree());
    }
}
