package com.lannebex.tunnel.impl;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.apache.http.entity.AbstractHttpEntity;

/**
 * The body of a relay request: the line with the session id, then up to bufferSize bytes that
 * the subclass writes. With recordBuffer the body is kept, so it can be sent again after an
 * authentication challenge.
 */
abstract class AbstractWriterBase extends AbstractHttpEntity {

    private final String id;

    private final int bufferSize;

    private final boolean recordBuffer;

    private byte[] record;

    AbstractWriterBase(String id, int bufferSize, boolean recordBuffer) {
        this.id = id;
        this.bufferSize = bufferSize;
        this.recordBuffer = recordBuffer;
    }

    /**
     * Writes up to the given number of bytes to the body.
     */
    protected abstract void writeTo(OutputStream out, int bytes) throws IOException;

    @Override
    public void writeTo(OutputStream out) throws IOException {
        if (!recordBuffer) {
            writeBody(out);
            return;
        }
        if (record == null) {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            writeBody(body);
            record = body.toByteArray();
        }
        out.write(record);
    }

    private void writeBody(OutputStream out) throws IOException {
        out.write((id + "\n").getBytes(StandardCharsets.US_ASCII));
        writeTo(out, bufferSize);
    }

    @Override
    public boolean isRepeatable() {
        return recordBuffer;
    }

    @Override
    public long getContentLength() {
        return -1;
    }

    @Override
    public InputStream getContent() {
        throw new UnsupportedOperationException("The relay body is written, not read");
    }

    @Override
    public boolean isStreaming() {
        return !recordBuffer;
    }
}
