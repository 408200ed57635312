/*
 * Snapshots HTTP tunnel client settings at construction into a private mutable copy that is never
 * handed out, so neither later changes to the source nor that copy's setters can reach it. Each
 * getter forwards to the copy.
 */
package com.lannebex.tunnel.http.client;

import java.net.URI;

/**
 * A copy of HTTP tunnel client settings that cannot be changed.
 */
public final class ImmutableHttpTunnelClientParams implements HttpTunnelClientParams {

    private final HttpTunnelClientParams params;

    public ImmutableHttpTunnelClientParams(HttpTunnelClientParams params) {
        // The snapshot is taken here, once; a null argument fails here with a
        // NullPointerException.
        this.params = new DefaultHttpTunnelClientParams(params);
    }

    @Override
    public URI getTunnelServerUri() {
        return params.getTunnelServerUri();
    }

    @Override
    public URI getProxyUri() {
        return params.getProxyUri();
    }

    @Override
    public String getHttpUsername() {
        return params.getHttpUsername();
    }

    @Override
    public String getHttpPassword() {
        return params.getHttpPassword();
    }

    @Override
    public String getProxyUsername() {
        return params.getProxyUsername();
    }

    @Override
    public String getProxyPassword() {
        return params.getProxyPassword();
    }

    @Override
    public int getBufferSize() {
        return params.getBufferSize();
    }

    @Override
    public int getTimeout() {
        return params.getTimeout();
    }
}
