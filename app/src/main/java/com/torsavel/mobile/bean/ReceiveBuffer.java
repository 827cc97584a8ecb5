/*
 * Receive state: a 1,024,000-byte buffer with offset and length, a text builder, a flag, and a
 * cursor that starts at -1.
 */
package com.torsavel.mobile.bean;

import java.nio.ByteBuffer;

public final class ReceiveBuffer {
	public int cursor = -1;

	public StringBuilder text = new StringBuilder();

	public int length = 0;

	public ByteBuffer buffer = ByteBuffer.allocate(1024000);
	public int offset = 0;
	public int flag = 0;
}
