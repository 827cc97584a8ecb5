/*
 * Empty interface whose instance the adapter holds through setCallback.
 */
package com.torsavel.mobile.smallball;

public interface DeviceCallback {
}
