/*
 * Holds one device row's data: ip pair, name, status, lock and host flags, play type and index,
 * all public and mutable fields that the adapter reads and updates in place.
 */
package com.torsavel.mobile.smallball;

public final class PapaDevice {
    public int ip3;
    public int ip4;
    public String name;
    public int status;
    public int zkLock;
    public int zkHost;
    public int playDeviceType;
    public int itemIndex;

    /**
     * Private, so outside code must build each instance from its ip pair.
     */
    private PapaDevice() {

    }

    public PapaDevice(int ip3, int ip4) {
        this.ip3 = ip3;
        this.ip4 = ip4;
    }

    /**
     * Used by the adapter's debug log when a row is clicked.
     */
    @Override
    public String toString() {
        return "PapaDevice{" +
                "ip_3=" + ip3 +
                ", ip_4=" + ip4 +
				", name='" + name + '\'' +
				", playDeviceType=" + playDeviceType +
				", status=" + status +
                ", zk_lock=" + zkLock +
                ", zk_host=" + zkHost +
                ", item_index=" + itemIndex +
                '}';
    }
}
