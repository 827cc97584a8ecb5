/*
 * Checks DeviceManager's device list, which is static. It checks the count, lookup by address, and
 * the "name(address)" display text, with the bare address used when the name is empty or the
 * device is unknown. It also checks the fallback to the phone name and the selected address, and
 * that a second report from the same address replaces the entry instead of adding one. Each test
 * fills the list through updateDevice, and the @After method empties it.
 */
package com.torsavel.mobile.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.Application;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DeviceManagerLookupTest {

    /**
     * Reports a device as seen just now, so it is fresh for any expiry check; the byte fields are
     * the same fixed values each time, and only the name and address vary.
     */
    private static void add(String name, String ip) {
        DeviceManager.updateDevice(name, ip, System.currentTimeMillis(), (byte) 0, (byte) 0, (byte) 0, (byte) 5, (byte) 0, 0);
    }

    /**
     * The list, selectedIp and phoneName are static and outlive the test, so they are emptied
     * after each one; otherwise counts and fallbacks would leak into the next test.
     */
    @After
    public void clear() {
        DeviceManager.clearDevices();
        DeviceManager.selectedIp = null;
        DeviceManager.phoneName = null;
    }

    @Test
    public void countsKnownDevices() {
        assertEquals(0, DeviceManager.getDeviceCount());
        add("Box", "127.0.0.2");
        add("Hall", "127.0.0.3");
        // Adding the same address again updates the existing entry, so the count stays at two
        // rather than three.
        add("Box", "127.0.0.2");
        assertEquals(2, DeviceManager.getDeviceCount());
        assertEquals("127.0.0.3", DeviceManager.getDeviceInfo("127.0.0.3").ip);
        assertNull(DeviceManager.getDeviceInfo("127.0.0.9"));
        // An empty address is treated like any unknown one and yields null rather than an
        // exception.
        assertNull(DeviceManager.getDeviceInfo(""));
    }

    @Test
    public void displayNameIsNameAndAddressOrBareAddress() {
        add("Meeting room", "127.0.0.2");
        add("", "127.0.0.3");
        assertEquals("Meeting room(127.0.0.2)", DeviceManager.formatDeviceName("127.0.0.2"));
        // An empty name is stored as none, so the row shows the address alone.
        assertEquals("127.0.0.3", DeviceManager.formatDeviceName("127.0.0.3"));
        assertEquals("127.0.0.9", DeviceManager.formatDeviceName("127.0.0.9"));
    }

    @Test
    public void deviceNameFallsBackToTheSelectedDevice() {
        add("Meeting room", "127.0.0.2");
        DeviceManager.phoneName = "Hall";
        DeviceManager.selectedIp = "127.0.0.3";
        assertEquals("Meeting room(127.0.0.2)", DeviceManager.getDeviceName("127.0.0.2"));
        // An address not in the list falls back to phoneName with selectedIp, and getDeviceName
        // also stores that text in lastTipDevName.
        assertEquals("Hall(127.0.0.3)", DeviceManager.getDeviceName("127.0.0.9"));
        assertEquals("Hall(127.0.0.3)", DeviceManager.lastTipDevName);
    }

    @Test
    public void sameReceiverIsOneEntry() {
        add("Box", "127.0.0.2");
        add("Box renamed", "127.0.0.2");
        assertEquals(1, DeviceManager.getDeviceCount());
        // The list's only element is the very object the lookup returns, so an update changes the
        // entry in place instead of copying it.
        assertSame(DeviceManager.getDeviceInfo("127.0.0.2"), DeviceManager.getDeviceList().iterator().next());
        assertEquals("Box renamed(127.0.0.2)", DeviceManager.formatDeviceName("127.0.0.2"));
    }
}
