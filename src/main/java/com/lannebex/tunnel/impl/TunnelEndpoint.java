package com.lannebex.tunnel.impl;

import java.net.InetSocketAddress;
import java.util.UUID;

public interface TunnelEndpoint {

    /**
     * @return the ID of this tunnel
     */
    public abstract UUID getId();

    /**
     * @return the local address
     */
    public abstract InetSocketAddress getLocalAddress();

    /**
     * @return the remote address
     */
    public abstract InetSocketAddress getRemoteAddress();

    /**
     * @return the local port number
     */
    public abstract int getPort();

    /** Returns the buffer size. */
    public abstract int getBufferSize();

    /** Returns the timeout. */
    public abstract int getTimeout();

    /** Returns whether this tunnel socket is closed. */
    public abstract boolean isClosed();

    /** Returns the window size. */
    public abstract int getWindowSize();

}
