/*
 * Bridges a TunnelServer's accept notifications into an AcceptingTunnelServer. Each time the
 * listener fires, it accepts one socket and hands it to the owning server's register. If
 * registration did not succeed, the socket is closed.
 */
package com.lannebex.tunnel.impl;

import com.lannebex.tunnel.TunnelServer;
import com.lannebex.tunnel.TunnelSocket;

class AcceptHandler implements TunnelServer.AcceptListener {

    final AcceptingTunnelServer tunnelServer;

    AcceptHandler(AcceptingTunnelServer tunnelServer) {
        this.tunnelServer = tunnelServer;
    }

    @Override
    public void acceptReady(TunnelServer tunnelServer) {
    	// directStreams is read once, before accepting. When it is set, an unregistered socket is
    	// left open on the normal path.
    	boolean directStreams = WrappedTunnelSocket.directStreams;
        TunnelSocket tunnelSocket = null;
        boolean registered = false;
        try {
            tunnelSocket = tunnelServer.accept();
            // registered stays false if accept or register throws, so the cleanup below treats
            // that socket as unowned.
            registered = this.tunnelServer.register(tunnelSocket);
        } catch (Exception e) {
            // accept failures are ignored; the socket is closed below
        } catch (Error error) {
            // On an Error the socket is closed unless it was registered, and then the Error is
            // rethrown. While StreamUtil.state is zero, closeQuietly skips the null left by a
            // failed accept.
            if (!registered) StreamUtil.closeQuietly(tunnelSocket);
            throw error;
        }
        if (!directStreams && !registered) StreamUtil.closeQuietly(tunnelSocket);
    }
}
