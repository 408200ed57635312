/*
 * An AbstractTunnelServer that takes its connections from another TunnelServer. attach installs an
 * AcceptHandler that registers each socket accepted there with this server, and detach removes the
 * listener again.
 */
package com.lannebex.tunnel.impl;

import com.lannebex.tunnel.TunnelServer;
import com.lannebex.tunnel.TunnelServerParams;

import java.net.InetSocketAddress;

public class AcceptingTunnelServer extends AbstractTunnelServer {

    public AcceptingTunnelServer(TunnelServerParams params,
            InetSocketAddress localAddress, TunnelServer.TunnelIdGenerator idGenerator) {
        super(params, localAddress, idGenerator);
    }

    public final void attach(TunnelServer tunnelServer) {
        // Replaces any listener already set on the source server, and a fresh handler is created
        // on every attach.
        tunnelServer.setAcceptListener(new AcceptHandler(this));
    }

    public final void detach(TunnelServer tunnelServer) {
        tunnelServer.setAcceptListener(null);
    }
}
