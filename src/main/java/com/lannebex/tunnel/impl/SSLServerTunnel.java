/*
 * Layers server-side TLS over each tunnel that the wrapped server delivers, using the default
 * settings' backlog of 50 and the wrapped server's local address. After the handshake, each accept
 * sends a fresh id inside TLS, which SSLClientTunnel reads, and returns a socket carrying that id.
 * On failure the wrapped tunnel is closed.
 */
package com.lannebex.tunnel.impl;

import com.lannebex.tunnel.DefaultTunnelServerParams;
import com.lannebex.tunnel.ImmutableTunnelServerParams;
import com.lannebex.tunnel.TunnelServer;
import com.lannebex.tunnel.TunnelSocket;

import java.io.IOException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

/**
 * Runs the server side of TLS over each tunnel of the wrapped server.
 */
public class SSLServerTunnel extends AcceptingTunnelServer {

    private final SSLContext sslContext;

    public SSLServerTunnel(TunnelServer tunnel, SSLContext sslContext,
            TunnelServer.TunnelIdGenerator idGenerator) {
        super(new ImmutableTunnelServerParams(new DefaultTunnelServerParams()),
                tunnel.getLocalSocketAddress(), idGenerator);
        this.sslContext = sslContext;
        attach(tunnel);
    }

    @Override
    public TunnelSocket accept() throws IOException, InterruptedException {
        TunnelSocket tunnel = super.accept();
        try {
            // This createSocket form makes a server-mode socket; null means no bytes were read
            // from the tunnel beforehand, and true closes the tunnel with the TLS socket.
            SSLSocket socket = (SSLSocket) sslContext.getSocketFactory()
                    .createSocket(tunnel, null, true);
            socket.startHandshake();
            // The id is sent after the handshake, so it travels encrypted.
            return new WrappedTunnelSocket(sendId(socket.getOutputStream()), socket);
        } catch (IOException e) {
            StreamUtil.closeQuietly(tunnel);
            throw e;
        }
    }
}
