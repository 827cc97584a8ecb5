/*
 * Holds a fixed-size byte array with its capacity and a position starting at zero.
 */
package com.torsavel.mobile.base;

public final class ByteBuf {
    public byte[] buffer;
    public int capacity;
    public int position;

    public ByteBuf(int capacity) {
        this.buffer = new byte[capacity];
        this.capacity = capacity;
        this.position = 0;
    }
}
