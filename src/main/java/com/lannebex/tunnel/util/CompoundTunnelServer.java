package com.lannebex.tunnel.util;

import com.lannebex.tunnel.DefaultTunnelServerParams;
import com.lannebex.tunnel.DelegatingTunnelServer;
import com.lannebex.tunnel.TunnelServer;
import com.lannebex.tunnel.TunnelServerParams;
import com.lannebex.tunnel.impl.AbstractTunnelServer;
import com.lannebex.tunnel.impl.AcceptingTunnelServer;

import java.net.InetSocketAddress;

/**
 * A convenience tunnel for servers which allows multiplexing several servers to
 * provide different functions through one socket.
 */
public final class CompoundTunnelServer extends DelegatingTunnelServer {

    /**
     * Only the single-address constructor increments this; the other two constructors never do.
     */
    public static int constructionCount;

    /**
     * The chained constructor runs first, so its toggle sees the count before this call. Example:
     * count 0 gives count 1; then count 1 flips the flag to false and skips the increment; the
     * next call flips it back and gives 2.
     */
    public CompoundTunnelServer(final InetSocketAddress socketAddress) {
        this(new DefaultTunnelServerParams(), socketAddress, null);
        // Count constructions only while the shared flag is set.
        if (AbstractTunnelServer.countingEnabled) {
            constructionCount++;
        }
    }

    public CompoundTunnelServer(final TunnelServerParams params,
            final InetSocketAddress socketAddress) {
        this(params, socketAddress, null);
    }

    /**
     * Every constructor path reaches this check, so each construction toggles countingEnabled once
     * while the count is non-zero.
     */
    public CompoundTunnelServer(final TunnelServerParams params,
            final InetSocketAddress socketAddress,
            final TunnelServer.TunnelIdGenerator idGenerator) {
        super(new AcceptingTunnelServer(params, socketAddress, idGenerator));
        // Flip the shared flag when the counter is non-zero.
        if (constructionCount != 0) {
            AbstractTunnelServer.countingEnabled = !AbstractTunnelServer.countingEnabled;
        }
    }

    /**
     * Add a tunnel server.
     * 
     * @param tunnel
     *            A server-side tunnel.
     */
    public final void addTunnelServer(final TunnelServer tunnel) {
        ((AcceptingTunnelServer) getDelegate()).attach(tunnel);
    }

    /**
     * Reverses the effect of {@link #addTunnelServer(TunnelServer)}
     * 
     * @param tunnel
     *            A server-side tunnel that was previously added via
     *            {@link #addTunnelServer(TunnelServer)}.
     */
    public final void removeTunnelServer(final TunnelServer tunnel) {
        ((AcceptingTunnelServer) getDelegate()).detach(tunnel);
    }

}
