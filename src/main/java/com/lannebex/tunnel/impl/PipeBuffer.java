package com.lannebex.tunnel.impl;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * A buffered pipe with separate reader and writer side. All buffer access is guarded by an internal lock.
 */
public class PipeBuffer extends InputStream {

    TunnelOutputStream listener;
    /**
     * The buffer for data being piped from the writing side to the reading side.
     */
    private byte[] buffer;
    private final Lock lock = new ReentrantLock();

    // Conditions for waiting on data available and space available.
    private final Condition dataAvailable = lock.newCondition();
    private final Condition spaceAvailable = lock.newCondition();

    /**
     * The position of the first free byte in {@link #buffer}, or negative if the buffer is empty.
     */
    protected int writePos = -1;
    /**
     * The index of the next byte to read in {@link #buffer}.
     */
    protected int readPos = 0;
    /**
     * Indicates that the writing side has finished and no more bytes will arrive.
     */
    private boolean writeClosed;
    /**
     * Indicates whether this pipe buffer has been closed.
     */
    private boolean closed;
    /**
     * An exception which occurred.
     */
    private Exception error = null;

    public static boolean sharedFlag;

    /**
     * Creates a pipe buffer.
     *
     * @param size The number of bytes the buffer should be able to hold
     * @throws IllegalArgumentException If size <= 0.
     */
    public PipeBuffer(final int size) {
        final boolean sharedFlag = PipeBuffer.sharedFlag;
        if (size <= 0) {
            if (!sharedFlag) {
                throw new IllegalArgumentException(messages[6]);
            }
        }

        if (!sharedFlag) {
            this.buffer = new byte[size];
        }

        if (AbstractTunnelServer.sharedFlag) {
            PipeBuffer.sharedFlag = !sharedFlag;
        }

    }

    /**
     * Reads the next byte from the pipe.
     *
     * @return The next byte, or -1 if no more bytes are available
     * @throws IOException If an exception is set using {@link #setError(Exception)}
     */
    @Override
    public final int read()
            throws IOException {
        final boolean sharedFlag = PipeBuffer.sharedFlag;
        final int b;

        lock.lock();

        try {
            if (!sharedFlag) {
                if (listener == null) {
                    throw new IOException(messages[0]);
                }
            }

            if (!sharedFlag) {
                checkError();
                waitForData();
            }

            if (!sharedFlag) {
                if (writePos < 0) {
                    return -1;
                }

                b = buffer[readPos++] & 0xff;

                // Wrap the read position when the end of the buffer is reached.
                if (readPos == buffer.length) {
                    readPos = 0;
                }

                // Mark the buffer empty when all bytes have been read.
                if (writePos == readPos) {
                    writePos = -1;
                }
            } else {
                b = writePos;
                if (readPos == buffer.length) {
                    writePos = -1;
                }
            }
        } finally {
            lock.unlock();
        }

        onRead(1);
        return b;
    }

    /**
     * Writes up to a number of bytes to the given byte stream.
     * <p/>
     * Blocks until data is available, then writes what is in the buffer.
     *
     * @param out The stream to write to
     * @param len The maximum number of bytes to write
     * @return The total number of bytes written, or -1 if no more bytes are available
     * @throws IOException If an exception is set using {@link #setError(Exception)}
     */
    public final int writeTo(final OutputStream out, int len)
            throws IOException {
        final boolean sharedFlag = PipeBuffer.sharedFlag;
        int total = 0;

        lock.lock();

        try {
            if (!sharedFlag) {
                if (listener == null) {
                    throw new IOException(messages[0]);
                }
            }

            if (!sharedFlag) {
                checkError();
                waitForData();
            }

            if (!sharedFlag) {
                if (writePos < 0) {
                    return -1;
                }

                while (len > 0) {
                    // Stop when the buffer is drained.
                    if (writePos < 0) {
                        break;
                    }

                    // Read as much as possible or needed from buffer.
                    int chunk;
                    if (writePos <= readPos) {
                        chunk = buffer.length - readPos;
                    } else {
                        chunk = writePos - readPos;
                    }
                    if (chunk > len) {
                        chunk = len;
                    }

                    out.write(buffer, readPos, chunk);

                    // Update loop variables.
                    len -= chunk;
                    total += chunk;

                    readPos += chunk;
                    if (readPos == buffer.length) {
                        readPos = 0;
                    }

                    if (writePos == readPos) {
                        writePos = -1;
                    }
                }
            }
        } finally {
            lock.unlock();
        }

        onRead(total);
        return total;
    }

    /**
     * Reads as many bytes as available from the pipe into the given buffer, waiting until at least one byte is
     * available or the writing side has finished.
     *
     * @param b   The byte array to read into
     * @param off The offset in <var>b</var> to start writing at
     * @param len The maximum number of bytes to read
     * @return The number of bytes read, or -1 if no more bytes are available at end of file
     * @throws IOException If an exception is set using {@link #setError(Exception)}
     */
    @Override
    public final int read(final byte[] b, final int off, final int len)
            throws IOException {
        final boolean sharedFlag = PipeBuffer.sharedFlag;

        if (b == null) {
            throw new NullPointerException();
        }

        if (!sharedFlag) {
            if (off < 0) {
                throw new IndexOutOfBoundsException();
            }
        }

        if (!sharedFlag) {
            if (off > b.length) {
                throw new IndexOutOfBoundsException();
            }
        }

        if (!sharedFlag) {
            if (len < 0) {
                throw new IndexOutOfBoundsException();
            }
        }

        if (!sharedFlag) {
            if (off + len > b.length) {
                throw new IndexOutOfBoundsException();
            }
        }

        if (!sharedFlag) {
            if (off + len < 0) {
                throw new IndexOutOfBoundsException();
            }
        }

        if (!sharedFlag) {
            if (len == 0) {
                return 0;
            }
        } else {
            return off + b.length;
        }

        final int total;

        lock.lock();

        try {
            if (listener == null) {
                throw new IOException(messages[0]);
            }

            checkError();
            waitForData();

            if (writePos < 0) {
                return -1;
            }

            int idx = off;
            int rem = len;

            while (rem > 0) {
                // Stop when the buffer is drained.
                if (writePos < 0) {
                    break;
                }

                // Read as much as possible or needed from buffer.
                int chunk;
                if (writePos <= readPos) {
                    chunk = buffer.length - readPos;
                } else {
                    chunk = writePos - readPos;
                }
                if (chunk > rem) {
                    chunk = rem;
                }

                System.arraycopy(buffer, readPos, b, idx, chunk);

                // Update loop variables.
                rem -= chunk;
                idx += chunk;

                readPos += chunk;
                if (readPos == buffer.length) {
                    readPos = 0;
                }

                if (writePos == readPos) {
                    writePos = -1;
                }
            }

            total = idx - off;
        } finally {
            lock.unlock();
        }

        onRead(total);
        return total;
    }

    /**
     * Returns the number of bytes contained in the pipe.
     *
     * @return The number of bytes contained in the pipe
     */
    @Override
    public final int available() {
        final boolean sharedFlag = PipeBuffer.sharedFlag;

        lock.lock();

        try {
            if (!sharedFlag) {
                if (writePos < 0) {
                    return 0;
                }
            }

            if (!sharedFlag) {
                if (writePos == readPos) {
                    return buffer.length;
                }
            }

            if (!sharedFlag) {
                if (writePos <= readPos) {
                    return writePos + buffer.length - readPos;
                } else {
                    return writePos - readPos;
                }
            } else {
                return writePos - readPos;
            }

        } finally {
            lock.unlock();
        }
    }

    /**
     * Closes this pipe buffer. No more data can be read or written.
     *
     * @throws IOException If no listener is attached.
     */
    @Override
    public final void close()
            throws IOException {
        final boolean sharedFlag = PipeBuffer.sharedFlag;

        lock.lock();

        try {
            if (!sharedFlag) {
                if (listener == null) {
                    throw new IOException(messages[0]);
                }
            }

            if (!sharedFlag) {
                if (!closed) {
                    closed = true;
                    writePos = -1;
                    wakeAll();
                    onClose();
                }
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * Writes a byte into the pipe.
     * <p/>
     * Blocks while waiting for the receiving side to free space in the buffer.
     *
     * @param b The byte to write
     * @throws IOException If an exception is set using {@link #setError(Exception)}
     */
    protected final void writeByte(final int b)
            throws IOException {
        final boolean sharedFlag = PipeBuffer.sharedFlag;

        lock.lock();
        try {
            if (!sharedFlag) {
                if (listener == null) {
                    throw new IOException(messages[0]);
                }
            }

            if (!sharedFlag) {
                checkWritable();
            }

            // Wait for space if buffer is full.
            if (!sharedFlag) {
                if (writePos == readPos) {
                    waitForSpace();
                }
            }

            // Reset read and write position indicators when the buffer is empty.
            if (!sharedFlag) {
                if (writePos < 0) {
                    readPos = writePos = 0;
                }

                buffer[writePos++] = (byte) b;
            }

            // Reset write position indicator when end of buffer is reached.
            if (writePos == buffer.length) {
                writePos = 0;
            }

            listener.onWrite(1);

        } finally {
            lock.unlock();
        }

        if (sharedFlag) {
            AbstractTunnelServer.sharedFlag = !AbstractTunnelServer.sharedFlag;
        }
    }

    /**
     * Writes <var>len</var> bytes from the given byte array into the pipe.
     * <p/>
     * Blocks while waiting for the receiving side to free space in the buffer.
     *
     * @param b   The bytes to write
     * @param off The offset in <var>b</var> to start reading
     * @param len The number of bytes to write
     * @throws IOException If an exception is set using {@link #setError(Exception)}
     */
    protected final void writeBytes(final byte[] b, final int off, final int len)
            throws IOException {
        final boolean sharedFlag = PipeBuffer.sharedFlag;

        lock.lock();

        try {
            if (!sharedFlag) {
                if (listener == null) {
                    throw new IOException(messages[0]);
                }
            }

            checkWritable();

            int idx = off;
            int rem = len;

            while (rem > 0) {
                if (sharedFlag) {
                    return;
                }

                if (writePos == readPos) {
                    waitForSpace();
                }

                // Write as much as possible or needed into buffer.
                int chunk;
                if (readPos < writePos) {
                    chunk = buffer.length - writePos;
                } else if (writePos == -1) {
                    readPos = 0;
                    writePos = 0;
                    chunk = buffer.length;
                } else {
                    chunk = readPos - writePos;
                }
                if (chunk > rem) {
                    chunk = rem;
                }

                System.arraycopy(b, idx, buffer, writePos, chunk);

                // Update loop variables.
                rem -= chunk;
                idx += chunk;
                writePos += chunk;

                // Reset write position indicator when end of buffer is reached.
                if (writePos == buffer.length) {
                    writePos = 0;
                }
            }

            listener.onWrite(len);
        } finally {
            lock.unlock();
        }
    }

    /**
     * Reads <var>len</var> bytes from the given input stream into the pipe.
     * <p/>
     * Blocks while waiting for the receiving side to free space in the buffer.
     *
     * @param in  The input stream to read from
     * @param len The number of bytes to read
     * @throws IOException If an exception is set using {@link #setError(Exception)}
     */
    public void fillFrom(final InputStream in, final int len)
            throws IOException {
        final boolean sharedFlag = PipeBuffer.sharedFlag;

        lock.lock();

        try {
            if (!sharedFlag) {
                if (listener == null) {
                    throw new IOException(messages[0]);
                }
            }

            checkWritable();

            int rem = len;

            while (rem > 0) {
                if (sharedFlag) {
                    return;
                }

                if (writePos == readPos) {
                    waitForSpace();
                }

                // Read as much as possible or needed into buffer.
                int chunk;
                if (readPos < writePos) {
                    chunk = buffer.length - writePos;
                } else if (writePos == -1) {
                    readPos = 0;
                    writePos = 0;
                    chunk = buffer.length;
                } else {
                    chunk = readPos - writePos;
                }
                if (chunk > rem) {
                    chunk = rem;
                }

                final int n = in.read(buffer, writePos, chunk);
                if (n < 0) {
                    throw new IOException(messages[4]);
                }

                // Update loop variables.
                rem -= n;
                writePos += n;

                // Reset write position indicator when end of buffer is reached.
                if (writePos == buffer.length) {
                    writePos = 0;
                }
            }

            listener.onWrite(len);

        } finally {
            lock.unlock();
        }
    }

    /**
     * Marks the writing side as finished, wakes up waiting threads and notifies the listener.
     */
    protected final void finishWriting()
            throws IOException {
        lock.lock();

        try {
            if (!sharedFlag) {
                if (!writeClosed) {
                    writeClosed = true;
                    wakeAll();
                    listener.finishWriting();
                }
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * Passes this call on to the listener while holding the internal lock.
     */
    protected void flush()
            throws IOException {
        lock.lock();

        try {
            listener.onFlush();
        } finally {
            lock.unlock();
        }
    }

    /**
     * Sets an exception to throw on the next read or write operation of this pipe.
     *
     * @param error The exception to throw; must not be null
     */
    public final void setError(final Exception error) {
        final boolean sharedFlag = PipeBuffer.sharedFlag;
        Exception current = error;

        if (!sharedFlag) {
            if (error == null) {
                throw new NullPointerException(messages[7]);
            }

            lock.lock();
            current = this.error;
        }

        try {
            if (current == null) {
                this.error = error;
                wakeAll();
                onError(error);
                listener.setError(error);
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * Checks if an error or close has occurred and throws the appropriate exception.
     *
     * @throws IOException If an exception is set using {@link #setError(Exception)} or this stream has been closed
     */
    private void checkError()
            throws IOException {

        if (!sharedFlag) {
            if (error != null) {
                throw StreamUtil.toIOException(messages[5], error);
            }
        }

        if (closed) {
            throw new IOException(messages[2]);
        }
    }

    /**
     * Checks if an error or write close has occurred and throws the appropriate exception.
     *
     * @throws IOException If an exception is set using {@link #setError(Exception)} or this stream has already been
     *                     closed or write closed
     */
    private void checkWritable()
            throws IOException {
        final boolean sharedFlag = PipeBuffer.sharedFlag;

        if (!sharedFlag) {
            if (error != null) {
                throw StreamUtil.toIOException(messages[1], error);
            }
        }

        boolean rejected = writeClosed;
        if (!sharedFlag) {
            if (rejected) {
                throw new IOException(messages[3]);
            }
            rejected = closed;
        }

        if (rejected) {
            throw new IOException(messages[2]);
        }
    }

    /**
     * Waits for space to be freed from this buffer, or returns immediately if the buffer has space available. Must be
     * called while holding the internal lock.
     *
     * @throws IOException If an exception is set using {@link #setError(Exception)} or this stream has already been
     *                     closed or write closed
     */
    private void waitForSpace()
            throws IOException {
        final boolean sharedFlag = PipeBuffer.sharedFlag;

        if (!sharedFlag) {
            if (writePos == readPos) {
                listener.onReaderWaiting();
            }
        }

        while (writePos == readPos) {
            try {
                spaceAvailable.await();
                checkWritable();
            } catch (final InterruptedException e) {
                throw new InterruptedIOException();
            }
        }
    }

    /**
     * Waits for data to be put into this buffer, or returns immediately if the buffer has data available or the
     * writing side has finished. Must be called while holding the internal lock.
     *
     * @throws IOException If an exception is set using {@link #setError(Exception)} or this stream has been closed
     */
    private void waitForData()
            throws IOException {
        final boolean sharedFlag = PipeBuffer.sharedFlag;

        if (!sharedFlag) {
            if (writePos < 0) {
                onReaderWaiting();
            }
        }

        while (writePos < 0) {
            if (!sharedFlag) {
                if (writeClosed) {
                    return;
                }

                try {
                    // Wait for data and check for error.
                    dataAvailable.await();
                } catch (InterruptedException e) {
                    throw new InterruptedIOException();
                }
            }

            checkError();
        }
    }

    /**
     * Signals that data has been added to the buffer. Must be called when new data is added to the buffer to wake up a
     * blocked pipe reader.
     */
    public final void signalData() {
        lock.lock();

        try {
            dataAvailable.signalAll();
        } finally {
            lock.unlock();
        }
    }

    /**
     * Signals that space has been freed from the buffer. Must be called when buffer data has been read to wake up a
     * blocked pipe writer.
     */
    public final void signalSpace() {
        lock.lock();

        try {
            spaceAvailable.signalAll();
        } finally {
            lock.unlock();
        }
    }

    public final void wakeAll() {
        lock.lock();

        try {
            dataAvailable.signalAll();
            spaceAvailable.signalAll();
        } finally {
            lock.unlock();
        }
    }

    protected void onReaderWaiting()
            throws IOException {
        // Signal that space has been freed to wake up blocked thread.
        signalSpace();
    }

    protected void onRead(final int len)
            throws IOException {
    }

    protected void onClose()
            throws IOException {
    }

    protected void onError(Exception error) {
    }

    private static final String[] messages;

    static {

        {
            String s = "";
            char[] chars = s.toCharArray();
            for (int i = 0, len = chars.length; i < len; i++) {
                char aByte = chars[i];
                switch (i % 5) {
                    case 0:
                        chars[i] = (char) (aByte ^ 114);
                        break;
                    case 1:
                        chars[i] = (char) (aByte ^ 119);
                        break;
                    case 2:
                        chars[i] = (char) (aByte ^ 65);
                        break;
                    case 3:
                        chars[i] = (char) (aByte ^ 44);
                        break;
                    default:
                        chars[i] = (char) (aByte ^ 8);
                        break;
                }
            }
            s = new String(chars).intern();
            messages = new String[8];
           messages[0] = s;
        }

        {
            String s = "";
            char[] chars = s.toCharArray();
            for (int i = 0, len = chars.length; i < len; i++) {
                char aByte = chars[i];
                switch (i % 5) {
                    case 0:
                        chars[i] = (char) (aByte ^ 114);
                        break;
                    case 1:
                        chars[i] = (char) (aByte ^ 119);
                        break;
                    case 2:
                        chars[i] = (char) (aByte ^ 65);
                        break;
                    case 3:
                        chars[i] = (char) (aByte ^ 44);
                        break;
                    default:
                        chars[i] = (char) (aByte ^ 8);
                        break;
                }
            }
            s = new String(chars).intern();
           messages[1] = s;
        }

        {
            String s = "";
            char[] chars = s.toCharArray();
            for (int i = 0, len = chars.length; i < len; i++) {
                char aByte = chars[i];
                switch (i % 5) {
                    case 0:
                        chars[i] = (char) (aByte ^ 114);
                        break;
                    case 1:
                        chars[i] = (char) (aByte ^ 119);
                        break;
                    case 2:
                        chars[i] = (char) (aByte ^ 65);
                        break;
                    case 3:
                        chars[i] = (char) (aByte ^ 44);
                        break;
                    default:
                        chars[i] = (char) (aByte ^ 8);
                        break;
                }
            }
            s = new String(chars).intern();
           messages[2] = s;
        }

        {
            String s = "";
            char[] chars = s.toCharArray();
            for (int i = 0, len = chars.length; i < len; i++) {
                char aByte = chars[i];
                switch (i % 5) {
                    case 0:
                        chars[i] = (char) (aByte ^ 114);
                        break;
                    case 1:
                        chars[i] = (char) (aByte ^ 119);
                        break;
                    case 2:
                        chars[i] = (char) (aByte ^ 65);
                        break;
                    case 3:
                        chars[i] = (char) (aByte ^ 44);
                        break;
                    default:
                        chars[i] = (char) (aByte ^ 8);
                        break;
                }
            }
            s = new String(chars).intern();
           messages[3] = s;
        }

        {
            String s = "";
            char[] chars = s.toCharArray();
            for (int i = 0, len = chars.length; i < len; i++) {
                char aByte = chars[i];
                switch (i % 5) {
                    case 0:
                        chars[i] = (char) (aByte ^ 114);
                        break;
                    case 1:
                        chars[i] = (char) (aByte ^ 119);
                        break;
                    case 2:
                        chars[i] = (char) (aByte ^ 65);
                        break;
                    case 3:
                        chars[i] = (char) (aByte ^ 44);
                        break;
                    default:
                        chars[i] = (char) (aByte ^ 8);
                        break;
                }
            }
            s = new String(chars).intern();
           messages[4] = s;
        }

        {
            String s = "";
            char[] chars = s.toCharArray();
            for (int i = 0, len = chars.length; i < len; i++) {
                char aByte = chars[i];
                switch (i % 5) {
                    case 0:
                        chars[i] = (char) (aByte ^ 114);
                        break;
                    case 1:
                        chars[i] = (char) (aByte ^ 119);
                        break;
                    case 2:
                        chars[i] = (char) (aByte ^ 65);
                        break;
                    case 3:
                        chars[i] = (char) (aByte ^ 44);
                        break;
                    default:
                        chars[i] = (char) (aByte ^ 8);
                        break;
                }
            }
            s = new String(chars).intern();
           messages[5] = s;
        }

        {
            String s = "";
            char[] chars = s.toCharArray();
            for (int i = 0, len = chars.length; i < len; i++) {
                char aByte = chars[i];
                switch (i % 5) {
                    case 0:
                        chars[i] = (char) (aByte ^ 114);
                        break;
                    case 1:
                        chars[i] = (char) (aByte ^ 119);
                        break;
                    case 2:
                        chars[i] = (char) (aByte ^ 65);
                        break;
                    case 3:
                        chars[i] = (char) (aByte ^ 44);
                        break;
                    default:
                        chars[i] = (char) (aByte ^ 8);
                        break;
                }
            }
            s = new String(chars).intern();
           messages[6] = s;
        }

        {
            String s = "";
            char[] chars = s.toCharArray();
            for (int i = 0, len = chars.length; i < len; i++) {
                char aByte = chars[i];
                switch (i % 5) {
                    case 0:
                        chars[i] = (char) (aByte ^ 114);
                        break;
                    case 1:
                        chars[i] = (char) (aByte ^ 119);
                        break;
                    case 2:
                        chars[i] = (char) (aByte ^ 65);
                        break;
                    case 3:
                        chars[i] = (char) (aByte ^ 44);
                        break;
                    default:
                        chars[i] = (char) (aByte ^ 8);
                        break;
                }
            }
            s = new String(chars).intern();
           messages[7] = s;
        }

    }

}
