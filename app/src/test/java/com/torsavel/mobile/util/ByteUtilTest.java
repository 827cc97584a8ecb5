/*
 * Pins the byte order of ByteUtil: ints are written lowest byte first, and readUnsigned reads 1 to
 * 4 bytes back as an unsigned little-endian value. readUnsigned and ByteUtils.readIntLE must
 * decode what intToBytes wrote, and readUnsigned throws for a range outside the array or a length
 * outside 1..4.
 */
package com.torsavel.mobile.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ByteUtilTest {

    @Test
    public void writesLowestByteFirst() {
        // 0x12345678 becomes 78 56 34 12; -1 becomes four 0xFF bytes.
        assertArrayEquals(new byte[]{0x78, 0x56, 0x34, 0x12}, ByteUtil.intToBytes(0x12345678));
        assertArrayEquals(new byte[]{(byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF}, ByteUtil.toBytes(-1));
        // The frame header length that HeartBeatTcpThreadMgr's reader decodes from bytes 6..9.
        assertArrayEquals(new byte[]{0x10, 0, 0, 0}, ByteUtil.toBytes(16));
    }

    @Test
    public void readerAndWriterAgree() {
        byte[] frame = new byte[12];
        // Writes 1024000 at offset 6 of a 12-byte frame; both readers must give the same value
        // back.
        System.arraycopy(ByteUtil.intToBytes(1024000), 0, frame, 6, 4);
        assertEquals(1024000, ByteUtils.readIntLE(frame, 6));
        assertEquals(1024000, ByteUtil.readUnsigned(frame, 6, 4));
    }

    @Test
    public void readsUnsignedLittleEndian() {
        // The command id: an unsigned 2-byte field at payload offset 3.
        byte[] payload = {9, 9, 9, (byte) 0xA2, 0x00, 9};
        // The bytes 0xA2, 0x00 read as 0xA2 + 0x00 * 256 = 162.
        assertEquals(162, ByteUtil.readUnsigned(payload, 3, 2));
        assertEquals(0xFFFF, ByteUtil.readUnsigned(new byte[]{(byte) 0xFF, (byte) 0xFF}, 0, 2));
        assertEquals(0x80, ByteUtil.readUnsigned(new byte[]{(byte) 0x80}, 0, 1));
        // The bytes 1, 2, 3 read as 1 + 2 * 256 + 3 * 65536 = 0x030201; the top byte is not
        // sign-extended, as 0xFFFF and 0x80 show.
        assertEquals(0x030201, ByteUtil.readUnsigned(new byte[]{1, 2, 3}, 0, 3));
    }

    @Test(expected = ArrayIndexOutOfBoundsException.class)
    public void refusesReadPastTheEnd() {
        // Offset 4 with length 2 needs index 5, one past the end of a 5-byte array.
        ByteUtil.readUnsigned(new byte[5], 4, 2);
    }

    @Test(expected = ArrayIndexOutOfBoundsException.class)
    public void refusesNegativeOffset() {
        ByteUtil.readUnsigned(new byte[5], -1, 2);
    }

    @Test(expected = IllegalArgumentException.class)
    public void refusesMoreThanFourBytes() {
        // A length of 5 or of 0 throws IllegalArgumentException, not an index error.
        ByteUtil.readUnsigned(new byte[8], 0, 5);
    }

    @Test(expected = IllegalArgumentException.class)
    public void refusesZeroLength() {
        ByteUtil.readUnsigned(new byte[8], 0, 0);
    }
}
