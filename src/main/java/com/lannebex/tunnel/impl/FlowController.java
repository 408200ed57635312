package com.lannebex.tunnel.impl;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Owns the buffer of a tunnel's incoming data and the credit that the HTTP tunnel server may
 * send: the room the reader has freed, at most the window size.
 */
final class FlowController {

    static boolean toggle;

    final TunnelEndpoint endpoint;

    final TrackingBuffer buffer;

    /** Writes the incoming data into {@link #buffer}. */
    final TunnelOutputStream output;

    /** The credit not yet given to the server. */
    final AtomicInteger pending;

    /** 0 while the reader's side is open, 1 once it is closed. */
    final AtomicInteger closeState = new AtomicInteger();

    volatile Exception error;

    private boolean notified;

    FlowController(TunnelEndpoint endpoint) {
        this.endpoint = endpoint;
        pending = new AtomicInteger(endpoint.getWindowSize());
        buffer = new TrackingBuffer(this, endpoint.getBufferSize());
        output = new TunnelOutputStream(buffer);
    }

    /**
     * @return whether enough credit has been freed to be worth sending for
     */
    boolean canFlow() {
        return pending.get() >= endpoint.getWindowSize() / 2;
    }

    synchronized void notifyFlow() {
        notified = true;
        notifyAll();
    }

    /**
     * Waits for the next {@link #notifyFlow()}, or returns at once if one came since the last wait.
     */
    synchronized void awaitFlow() throws InterruptedException {
        while (!notified) {
            wait();
        }
        notified = false;
    }

    void fail(Exception e) {
        error = e;
        notifyFlow();
    }
}
