package com.torsavel.mobile.component.play;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public final class GlUtil {

	/**
	 * Copies the array into a direct buffer in native byte order, as OpenGL reads it, positioned
	 * at 0.
	 */
	public static FloatBuffer toBuffer(float[] values) {
		// Four bytes per float, so the 12 quad floats take 48 bytes.
		FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
		buffer.put(values);
		buffer.position(0);
		return buffer;
	}
}
