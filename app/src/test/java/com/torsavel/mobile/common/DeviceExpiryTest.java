package com.torsavel.mobile.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** A device that stays silent longer than its timeout (10 s unset, never under 4 s) is dropped. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DeviceExpiryTest {
    private static void seen(String ip, long secondsAgo, int timeout) {
        // The last-seen time is set back by secondsAgo. The eighth argument is the timeout in
        // seconds.
        DeviceManager.updateDevice("Box", ip, System.currentTimeMillis() - secondsAgo * 1000, (byte) 0, (byte) 0,
                (byte) 0, (byte) 4, (byte) timeout, 0);
    }

    @Test
    public void expiresSilentDevicesAndAsksForAnotherWhenTheSelectedOneGoes() {
        seen("127.0.0.2", 5, 2);   // timeout raised to 4 s: expired
        seen("127.0.0.3", 3, 2);   // within 4 s: kept
        seen("127.0.0.4", 9, 0);   // unset timeout is 10 s: kept
        seen("127.0.0.5", 11, 0);  // expired
        DeviceManager.selectedIp = "127.0.0.3";
        // The selected device survives, so 0 is returned and two of the four entries remain.
        assertEquals(0, DeviceManager.removeExpiredDevices());
        assertNull(DeviceManager.getDeviceInfo("127.0.0.2"));
        assertNull(DeviceManager.getDeviceInfo("127.0.0.5"));
        assertNotNull(DeviceManager.getDeviceInfo("127.0.0.3"));
        assertEquals(2, DeviceManager.getDeviceCount());

        DeviceManager.selectedIp = "127.0.0.4";
        // Updating a known ip replaces its last-seen time, here 12 s ago, past the 10 s default.
        seen("127.0.0.4", 12, 0);
        // Dropping the selected device returns 1, the signal to ask for another.
        assertEquals(1, DeviceManager.removeExpiredDevices());
    }
}
