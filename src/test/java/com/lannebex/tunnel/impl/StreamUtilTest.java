/*
 * Checks StreamUtil's big-endian number round trips, that short streams end with an EOFException
 * for both reads and skips, and that padding writes zero bytes that skipFully can step over.
 */
package com.lannebex.tunnel.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.InputStream;

import org.junit.Test;

public class StreamUtilTest {

    @Test
    public void numbersRoundTripBigEndian() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        StreamUtil.writeShort(out, 0xBEEF);
        StreamUtil.writeInt(out, -2);
        StreamUtil.writeLong(out, 0x0102030405060708L);
        StreamUtil.writeLong(out, -3L);
        byte[] bytes = out.toByteArray();
        // 2 + 4 + 8 + 8 bytes for the short, the int and the two longs make 22.
        assertEquals(22, bytes.length);
        // 0xBE coming first shows that the most significant byte is written first.
        assertEquals((byte) 0xBE, bytes[0]);
        InputStream in = new ByteArrayInputStream(bytes);
        // 0xBEEF must come back as 48879, not a negative number, so readShort returns the 16 bits
        // unsigned.
        assertEquals(0xBEEF, StreamUtil.readShort(in));
        assertEquals(-2, StreamUtil.readInt(in));
        assertEquals(0x0102030405060708L, StreamUtil.readLong(in));
        assertEquals(-3L, StreamUtil.readLong(in));
    }

    @Test(expected = EOFException.class)
    public void shortStreamEnds() throws Exception {
        // Three bytes cannot fill a four-byte int, so the read must end with an EOFException.
        StreamUtil.readInt(new ByteArrayInputStream(new byte[3]));
    }

    @Test(expected = EOFException.class, timeout = 5000)
    public void skipPastEndEnds() throws Exception {
        // The timeout turns a skip that never ends into a failure instead of a hang.
        StreamUtil.skipFully(new ByteArrayInputStream(new byte[3]), 5);
    }

    @Test
    public void paddingAndSkip() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(1);
        // This lays out byte 1 at index 0, zeros at indexes 1 to 5000, and byte 2 at index 5001.
        StreamUtil.writePadding(out, 5000);
        out.write(2);
        byte[] bytes = out.toByteArray();
        assertArrayEquals(new byte[5000], java.util.Arrays.copyOfRange(bytes, 1, 5001));
        InputStream in = new ByteArrayInputStream(bytes);
        // Skipping 1 + 5000 bytes must land exactly on the trailing 2.
        StreamUtil.skipFully(in, 5001);
        assertEquals(2, StreamUtil.readByte(in));
    }
}
