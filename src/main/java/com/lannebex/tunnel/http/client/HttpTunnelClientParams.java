package com.lannebex.tunnel.http.client;

import java.net.URI;

/**
 * The settings of an HTTP tunnel client.
 */
public interface HttpTunnelClientParams {

    /** Returns the URI of the HTTP tunnel server. */
    URI getTunnelServerUri();

    /** Returns the URI of the HTTP proxy, or null to connect directly. */
    URI getProxyUri();

    String getHttpUsername();

    String getHttpPassword();

    String getProxyUsername();

    String getProxyPassword();

    /** Returns the size of each direction's buffer, which is also the flow-control window. */
    int getBufferSize();

    /** Returns the connect and read timeout of the HTTP requests in milliseconds, 0 for none. */
    int getTimeout();
}
