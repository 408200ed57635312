/*
 * Layers client-side TLS over each tunnel that the wrapped client opens, names the host for the
 * handshake and passes the peer's first certificate to the verifier. After the handshake it reads,
 * inside TLS, the 16-byte id that SSLServerTunnel sends and returns a socket carrying that id, not
 * the id of the outer tunnel. If an IOException occurs, the outer tunnel is closed.
 */
package com.lannebex.tunnel.impl;

import com.lannebex.tunnel.TunnelClient;
import com.lannebex.tunnel.TunnelSocket;
import com.lannebex.tunnel.ssl.SSLCertificateVerifier;

import java.io.IOException;
import java.io.InputStream;
import java.security.cert.X509Certificate;
import java.util.UUID;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

/**
 * Runs the client side of TLS over each tunnel of the wrapped client and has the peer's
 * certificate verified.
 */
public class SSLClientTunnel implements TunnelClient {

    private final TunnelClient tunnel;

    private final SSLContext sslContext;

    private final String host;

    private final SSLCertificateVerifier verifier;

    public SSLClientTunnel(TunnelClient tunnel, SSLContext sslContext, String host,
            SSLCertificateVerifier verifier) {
        this.tunnel = tunnel;
        this.sslContext = sslContext;
        this.host = host;
        this.verifier = verifier;
    }

    @Override
    public TunnelSocket connect() throws IOException, InterruptedException {
        TunnelSocket tunnelSocket = tunnel.connect();
        try {
            // autoClose is true, so closing the TLS socket also closes the tunnel underneath.
            SSLSocket socket = (SSLSocket) sslContext.getSocketFactory().createSocket(
                    tunnelSocket, host, tunnelSocket.getPort(), true);
            // The handshake is started here so that the peer certificates exist before
            // verification.
            socket.startHandshake();
            // Index 0 is the peer's own certificate, the first of the chain.
            verifier.verify(host, (X509Certificate) socket.getSession().getPeerCertificates()[0]);
            InputStream input = socket.getInputStream();
            return new WrappedTunnelSocket(new UUID(StreamUtil.readLong(input),
                    StreamUtil.readLong(input)), socket);
        } catch (IOException e) {
            // Closing the outer tunnel also stops its relay.
            StreamUtil.closeQuietly(tunnelSocket);
            throw e;
        }
    }
}
