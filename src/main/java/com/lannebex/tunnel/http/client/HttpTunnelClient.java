package com.lannebex.tunnel.http.client;

import com.lannebex.tunnel.TunnelClient;
import com.lannebex.tunnel.TunnelSocket;

import java.io.IOException;

/**
 * Opens tunnels to an HTTP tunnel server, directly or through an HTTP proxy.
 */
public class HttpTunnelClient implements TunnelClient {

    private final HttpTunnelClientParams params;

    public HttpTunnelClient(HttpTunnelClientParams params) {
        this.params = new ImmutableHttpTunnelClientParams(params);
    }

    /**
     * Opens a tunnel: each tunnel has its own HTTP session.
     *
     * @throws HttpException if the server or the proxy answers with an error status
     */
    @Override
    public TunnelSocket connect() throws IOException, InterruptedException {
        return new com.lannebex.tunnel.impl.HttpTunnelClient(params).connect();
    }
}
