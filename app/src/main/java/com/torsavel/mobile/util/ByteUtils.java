package com.torsavel.mobile.util;

public final class ByteUtils {

	/**
	 * Parsing a small-endian order int from byte array.
	 */
	public static int readIntLE(byte[] paramArrayOfByte, int paramInt) {
		// Each byte is sign-extended before shifting, so the masks keep only its own 8 bits.
		// Example: {0x01,0x00,0x00,0x80} at 0 gives 0x80000001. Reads offsets paramInt to
		// paramInt+3; the array must have them.
		return 0xFF000000 & paramArrayOfByte[(paramInt + 3)] << 24
				| 0xFF0000 & paramArrayOfByte[(paramInt + 2)] << 16
				| 0xFF00 & paramArrayOfByte[(paramInt + 1)] << 8 | 0xFF
				& paramArrayOfByte[(paramInt + 0)];
	}

}
