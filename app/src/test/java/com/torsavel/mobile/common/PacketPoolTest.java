/*
 * Checks PacketPool, whose generic obtain hands out a CommandInfo, MeasureData or PacketBuffer
 * according to the type the caller assigns it to. A recycled object comes back as the same
 * instance with its fields reset. Each type is pooled separately. Buffers come from a fixed stock
 * that obtain reports as null once it is empty. Each test gives back everything it took, so later
 * tests find a full pool.
 */
package com.torsavel.mobile.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.torsavel.mobile.bean.CommandInfo;
import com.torsavel.mobile.bean.MeasureData;
import com.torsavel.mobile.bean.PacketBuffer;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class PacketPoolTest {

    @Test
    public void recycledCommandIsHandedOutAgainCleared() {
        // The assignment's declared type picks which pool obtain draws from.
        CommandInfo cmd = PacketPool.obtain();
        cmd.cmdId = 0xA1;
        cmd.packLen = 40;
        cmd.dataLen = 27;
        cmd.dataStart = 20;
        cmd.sequence = 7;
        cmd.dstIp.append("127.0.0.1");
        PacketPool.recycle(cmd);

        CommandInfo again = PacketPool.obtain();
        assertSame(cmd, again);
        assertEquals(0, again.cmdId);
        assertEquals(0, again.packLen);
        assertEquals(0, again.dataLen);
        // Recycling resets the fields to these defaults, not all to zero: dataStart goes back to
        // 13 and sequence to -1.
        assertEquals(13, again.dataStart);
        assertEquals(-1, again.sequence);
        assertEquals("", again.dstIp.toString());
        // Given back so the pool is left full for later tests.
        PacketPool.recycle(again);
    }

    @Test
    public void typesArePooledApart() {
        MeasureData sample = PacketPool.obtain();
        sample.x = 3f;
        sample.action = 2;
        PacketPool.recycle(sample);
        // A CommandInfo is taken between the recycle and the next MeasureData obtain, so the match
        // below shows that another type's request does not draw from the MeasureData pool.
        CommandInfo cmd = PacketPool.obtain();
        MeasureData again = PacketPool.obtain();
        assertSame(sample, again);
        assertEquals(0f, again.x, 0f);
        assertEquals(0, again.action);
        PacketPool.recycle(cmd);
        PacketPool.recycle(again);
    }

    @Test
    public void buffersRunOutAndComeBack() {
        List<PacketBuffer> out = new ArrayList<>();
        PacketBuffer buffer;
        // Drains the buffer stock; the loop ends at the first null, so out holds every buffer the
        // pool had.
        while ((buffer = PacketPool.obtain()) != null) {
            assertNotNull(buffer.buffer);
            out.add(buffer);
        }
        // A fixed number, all distinct; the picture queue holds 10 of them.
        assertEquals(12, out.size());
        assertNotSame(out.get(0), out.get(1));
        // The explicit type argument is needed here, because in an argument position there is no
        // assignment from which to infer PacketBuffer.
        assertNull(PacketPool.<PacketBuffer>obtain());

        PacketBuffer returned = out.remove(0);
        // Dirties both the length and the ByteBuffer position (put moves it from 0 to 1), so the
        // checks after reuse show that recycle clears both.
        returned.length = 99;
        returned.buffer.put((byte) 1);
        PacketPool.recycle(returned);
        PacketBuffer reused = PacketPool.obtain();
        assertSame(returned, reused);
        assertEquals(0, reused.length);
        assertEquals(0, reused.buffer.position());

        // Every buffer goes back, including the reused one, or the pool would stay short for later
        // tests that share it.
        PacketPool.recycle(reused);
        for (PacketBuffer b : out) {
            PacketPool.recycle(b);
        }
    }
}
