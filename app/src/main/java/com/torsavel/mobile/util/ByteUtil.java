package com.torsavel.mobile.util;

/**
 * Little-endian conversions for the frame headers and touch packets; the reading side is
 * ByteUtils.readIntLE.
 */
public final class ByteUtil {

	/**
	 * Lowest byte first: 0x12345678 gives {0x78, 0x56, 0x34, 0x12}.
	 */
	public static byte[] intToBytes(int value) {
		return new byte[] { (byte) value, (byte) (value >> 8), (byte) (value >> 16), (byte) (value >> 24) };
	}

	/**
	 * Same little-endian layout as intToBytes.
	 */
	public static byte[] toBytes(int value) {
		return intToBytes(value);
	}

	/**
	 * Reads len bytes (1 to 4) from offset as an unsigned little-endian number; {0x34, 0x12} gives
	 * 0x1234. Four bytes with the top bit set come back negative, as in readIntLE.
	 */
	public static int readUnsigned(byte[] buf, int offset, int len) {
		if (len < 1 || len > 4) {
			throw new IllegalArgumentException("len must be 1 to 4: " + len);
		}
		// The whole range is checked first, so a short buffer throws before any byte is read.
		if (offset < 0 || offset + len > buf.length) {
			throw new ArrayIndexOutOfBoundsException("bytes " + offset + ".." + (offset + len - 1) + " of " + buf.length);
		}
		int value = 0;
		// Walks from the last byte down, shifting earlier ones up: {0x34, 0x12} gives 0x12, then
		// 0x1234.
		for (int i = len - 1; i >= 0; i--) {
			value = (value << 8) | (buf[offset + i] & 0xFF);
		}
		return value;
	}
}
