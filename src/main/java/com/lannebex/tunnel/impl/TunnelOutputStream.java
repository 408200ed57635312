/*
 * Presents the writing side of a PipeBuffer as an OutputStream. Unless PipeBuffer.sharedFlag is
 * set, the constructor claims the buffer by becoming its listener and resetting its positions, so
 * one buffer backs at most one stream. write, flush, close, fillFrom, error reporting and wakeups
 * are handed straight to the buffer. onReaderWaiting and onFlush call signalData by default, and
 * the other hooks do nothing.
 */
package com.lannebex.tunnel.impl;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class TunnelOutputStream extends OutputStream {

    /**
     * Set only in the constructor; every stream operation goes through it.
     */
    private final PipeBuffer delegate;

    private static final String[] messages = { decode(""), decode("") };

    public TunnelOutputStream(PipeBuffer delegate) {
    	boolean sharedFlag = PipeBuffer.sharedFlag;
        if (!sharedFlag && delegate == null)
            throw new NullPointerException(messages[1]);
    	// Locking the buffer makes the listener check and the claim one step against another
    	// constructor on the same buffer. The claim sets writePos to -1 and readPos to 0.
    	synchronized (delegate) {
    	    if (!sharedFlag) {
    	        // A buffer that already has a listener is refused, so two streams cannot share one
    	        // buffer.
    	        if (delegate.listener != null) throw new IllegalArgumentException(messages[0]);
    	        delegate.listener = this;
    	        delegate.writePos = -1;
    	        delegate.readPos = 0;
    	    }
    	}
        this.delegate = delegate;
    }

    // Methods for subclasses

    protected void onWrite(int bytes) throws IOException {
    }

    /**
     * Wakes a waiting reader through signalData; a subclass that overrides this without calling it
     * loses that wakeup.
     */
    protected void onReaderWaiting() throws IOException {
        signalData();
    }

    protected void onFlush() throws IOException {
        signalData();
    }

    protected void finishWriting() throws IOException {
    }

    protected void setError(final Exception exception) {
    }

    @Override
    public final void write(final int b) throws IOException {
        delegate.writeByte(b);
    }

    @Override
    public final void write(final byte[] b, final int off, final int len)
            throws IOException {
    	boolean sharedFlag = PipeBuffer.sharedFlag;
        if (b == null)
            throw new NullPointerException("");
        // off + len < 0 catches int overflow, for example off 1 and len Integer.MAX_VALUE, which
        // the other tests would let through.
        if (!sharedFlag && (off < 0 || off > b.length || len < 0 ||
                off + len > b.length || off + len < 0))
            throw new IndexOutOfBoundsException();
        // A zero-length write returns before touching the buffer.
        if (len == 0)
            return;
        delegate.writeBytes(b, off, len);
    }

    public final void fillFrom(final InputStream inputStream, final int bytes)
            throws IOException {
        delegate.fillFrom(inputStream, bytes);
    }

    @Override
    public final void flush() throws IOException {
        delegate.flush();
    }

    @Override
    public final void close() throws IOException {
        // Marks the buffer as finished for writing rather than closing any underlying stream.
        delegate.finishWriting();
    }

    public final void onError(final Exception exception) {
        delegate.setError(exception);
    }

    public final void signalData() {
        delegate.signalData();
    }

    public final void wakeAll() {
        delegate.wakeAll();
    }

    // Decodes an obfuscated string constant.
    private static String decode(String encoded) {
        // XORs each character with one of five keys chosen by index modulo 5 and interns the
        // result.
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 58;
                    break;
                case 1:
                    key = 10;
                    break;
                case 2:
                    key = 99;
                    break;
                case 3:
                    key = 99;
                    break;
                default:
                    key = 9;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
