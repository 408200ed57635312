package com.lannebex.tunnel.ssl;

import com.lannebex.tunnel.DelegatingTunnelServer;
import com.lannebex.tunnel.TunnelServer;
import com.lannebex.tunnel.impl.AbstractTunnelServer;
import com.lannebex.tunnel.impl.SSLServerTunnel;

import javax.net.ssl.SSLContext;

/**
 * Tunnel server that secures its tunnels with SSL.
 */
public final class SSLTunnelServer extends DelegatingTunnelServer {

    /**
     * Shared by all instances. It only grows, by one for each construction made while
     * countingEnabled is true.
     */
    public static int instanceCount;

    public SSLTunnelServer(TunnelServer tunnel, SSLContext sslContext) {
        this(tunnel, sslContext, null);
    }

    public SSLTunnelServer(TunnelServer tunnel,
            SSLContext sslContext, TunnelServer.TunnelIdGenerator idGenerator) {
        // The count changes after the delegate is built, so a throwing delegate constructor leaves
        // it unchanged.
        super(new SSLServerTunnel(tunnel, sslContext, idGenerator));
        // Count constructions only while the shared flag is set.
        if (AbstractTunnelServer.countingEnabled) {
            instanceCount++;
        }
    }

}
