/*
 * Keeps the tunnels registered by a subclass in a queue bounded by the backlog until accept takes
 * them in arrival order, blocking while the queue is empty. The queue's own monitor guards both
 * the queue and the closed flag, and close wakes every waiting accept. The first accept or
 * setAcceptListener calls the startThread hook exactly once, and subclasses feed the queue through
 * register, stamping new tunnels with sendId.
 */
package com.lannebex.tunnel.impl;

import com.lannebex.tunnel.TunnelServer;
import com.lannebex.tunnel.TunnelServerParams;
import com.lannebex.tunnel.TunnelSocket;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayDeque;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Base of the tunnel servers: holds the registered tunnels until they are accepted.
 */
public class AbstractTunnelServer implements TunnelServer {

    public static boolean toggle;

    public static boolean countingEnabled;

    public static boolean sharedFlag;

    private final TunnelServerParams params;

    private final InetSocketAddress localAddress;

    private final TunnelServer.TunnelIdGenerator idGenerator;

    /**
     * Guarded by its own monitor, which also guards closed; accept waits on it and both register
     * and close notify it.
     */
    private final ArrayDeque<TunnelSocket> queue = new ArrayDeque<TunnelSocket>();

    private final AtomicBoolean started = new AtomicBoolean(false);

    /**
     * Volatile because register reads it outside the queue lock.
     */
    private volatile AcceptListener acceptListener;

    private boolean closed;

    public AbstractTunnelServer(TunnelServerParams params,
            InetSocketAddress localAddress, TunnelServer.TunnelIdGenerator idGenerator) {
        this.params = params;
        this.localAddress = localAddress;
        this.idGenerator = idGenerator;
    }

    /**
     * Queues a tunnel to be accepted and tells the accept listener.
     *
     * @return false if the server is closed or its queue is full
     */
    public boolean register(TunnelSocket tunnelSocket) {
        synchronized (queue) {
            // With the default backlog of 50, the 51st tunnel that nobody has accepted is refused,
            // and the caller must close it.
            if (closed || queue.size() >= params.getBacklog()) {
                return false;
            }
            queue.add(tunnelSocket);
            queue.notifyAll();
        }
        // Called after the lock is released, so the listener never runs while holding the queue.
        AcceptListener listener = acceptListener;
        if (listener != null) {
            listener.acceptReady(this);
        }
        return true;
    }

    @Override
    public TunnelSocket accept() throws IOException, InterruptedException {
        start();
        synchronized (queue) {
            // The loop absorbs spurious wakeups, and because closed is checked only on an empty
            // queue, tunnels already queued are still handed out after close.
            while (queue.isEmpty()) {
                if (closed) {
                    throw new IOException("Tunnel server closed");
                }
                queue.wait();
            }
            return queue.remove();
        }
    }

    @Override
    public void setAcceptListener(AcceptListener listener) {
        acceptListener = listener;
        start();
    }

    @Override
    public InetSocketAddress getLocalSocketAddress() {
        return localAddress;
    }

    @Override
    public void close() throws IOException {
        synchronized (queue) {
            // A second close returns here, so onClose runs at most once.
            if (closed) {
                return;
            }
            closed = true;
            queue.notifyAll();
        }
        onClose();
    }

    protected UUID newId() {
        // Falls back to a random UUID when no generator was given.
        return idGenerator != null ? idGenerator.newId() : UUID.randomUUID();
    }

    /**
     * Sends a new tunnel id, most significant bits first, as the first bytes of a tunnel.
     */
    protected UUID sendId(OutputStream output) throws IOException {
        UUID id = newId();
        StreamUtil.writeLong(output, id.getMostSignificantBits());
        StreamUtil.writeLong(output, id.getLeastSignificantBits());
        // Flushed so the peer can read the whole 16-byte id before any other data.
        output.flush();
        return id;
    }

    private void start() {
        // compareAndSet lets only one caller through, even when accept and setAcceptListener race.
        if (started.compareAndSet(false, true)) {
            startThread();
        }
    }

    /**
     * Starts what feeds this server, once, on the first accept or accept listener.
     */
    protected void startThread() {
    }

    protected void onClose() throws IOException {
    }

    protected void onFail(Exception e) {
    }
}
