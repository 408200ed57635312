/*
 * Tests PipeBuffer fed by a TunnelOutputStream. A 16-byte pipe carries 1000 bytes from a writer
 * thread to a reader, and then reports end of stream after the writer closes. An error passed to
 * the output stream makes both reading and writing throw.
 */
package com.lannebex.tunnel.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.junit.Test;

public class PipeBufferTest {

    @Test(timeout = 10000)
    public void carriesMoreThanTheBufferThenEnds() throws Exception {
        // The capacity of 16 is far below each 100-byte write, so the writer must wait for the
        // reader to drain the pipe; it runs on its own thread for that reason.
        final PipeBuffer pipe = new PipeBuffer(16);
        final TunnelOutputStream output = new TunnelOutputStream(pipe);
        final byte[] data = new byte[1000];
        for (int i = 0; i < data.length; i++) {
            // (byte) i wraps, so byte 256 is 0 again, giving a pattern that exposes bytes out of
            // order.
            data[i] = (byte) i;
        }
        Thread writer = new Thread(() -> {
            try {
                for (int i = 0; i < data.length; i += 100) {
                    output.write(data, i, 100);
                    output.flush();
                }
                output.close();
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        });
        writer.start();
        ByteArrayOutputStream read = new ByteArrayOutputStream();
        byte[] buffer = new byte[64];
        // Reads until a negative count, which can only come after the writer's close.
        for (int n = pipe.read(buffer, 0, buffer.length); n >= 0; n = pipe.read(buffer, 0, 64)) {
            read.write(buffer, 0, n);
        }
        assertArrayEquals(data, read.toByteArray());
        // A read after the end must keep returning -1.
        assertEquals(-1, pipe.read());
        writer.join();
    }

    @Test
    public void errorReachesBothSides() throws Exception {
        PipeBuffer pipe = new PipeBuffer(16);
        TunnelOutputStream output = new TunnelOutputStream(pipe);
        output.write(1);
        // One byte was written before the error, yet the read below must throw rather than return
        // that byte.
        output.onError(new IOException("broken"));
        try {
            pipe.read();
            fail();
        } catch (IOException expected) {
        }
        try {
            output.write(2);
            fail();
        } catch (IOException expected) {
        }
    }
}
