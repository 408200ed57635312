package com.lannebex.tunnel.ssl;

import com.lannebex.tunnel.DelegatingTunnelClient;
import com.lannebex.tunnel.TunnelClient;
import com.lannebex.tunnel.impl.AbstractTunnelServer;
import com.lannebex.tunnel.impl.SSLClientTunnel;

import javax.net.ssl.SSLContext;

/**
 * The client side end of an {@link SSLTunnelServer}.
 */
public final class SSLTunnelClient extends DelegatingTunnelClient {

    /**
     * Wraps the given tunnel in an SSL client tunnel, passing the host and verifier through for
     * certificate checks.
     */
    public SSLTunnelClient(TunnelClient tunnel,
            SSLContext sslContext, final String host,
            final SSLCertificateVerifier verifier) {
        super(new SSLClientTunnel(tunnel, sslContext, host, verifier));
        // The count is never changed here, so two constructions in a row while it is non-zero
        // leave the flag as it was.
        // Flip the shared flag when the server counter is non-zero.
        if (SSLTunnelServer.instanceCount != 0) {
            AbstractTunnelServer.countingEnabled = !AbstractTunnelServer.countingEnabled;
        }
    }

}
