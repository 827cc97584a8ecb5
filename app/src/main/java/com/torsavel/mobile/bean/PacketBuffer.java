/*
 * Reusable 512 KiB byte buffer with head, offset, length and exit-flag counters that reset()
 * zeroes.
 */
package com.torsavel.mobile.bean;

import java.nio.ByteBuffer;

public final class PacketBuffer {
	public int head;
	public int offset;
	public int length;
	public int exitFlag;
	public ByteBuffer buffer = ByteBuffer.allocate(524288);

	public PacketBuffer() {
		this.reset();
	}

	public final void reset() {
		// Only the four counters are cleared; the ByteBuffer's position, limit and contents stay
		// as they were.
		this.head = this.offset = this.length = this.exitFlag = 0;
	}
}
