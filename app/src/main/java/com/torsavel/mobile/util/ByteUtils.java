package com.torsavel.mobile.util;

public final class ByteUtils {

	/**
	 * Parsing a small-endian order int from byte array.
	 */
	public static int readIntLE(byte[] bytes, int offset) {
		// Each byte is sign-extended before shifting, so the masks keep only its own 8 bits.
		// Example: {0x01,0x00,0x00,0x80} at 0 gives 0x80000001. Reads offsets offset to
		// offset+3; the array must have them.
		return 0xFF000000 & bytes[(offset + 3)] << 24
				| 0xFF0000 & bytes[(offset + 2)] << 16
				| 0xFF00 & bytes[(offset + 1)] << 8 | 0xFF
				& bytes[(offset + 0)];
	}

}
