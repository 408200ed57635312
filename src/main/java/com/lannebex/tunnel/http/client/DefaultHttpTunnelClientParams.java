/*
 * Mutable HTTP tunnel client settings, built either from the tunnel server URI alone or as a
 * field-by-field copy of other settings. The URI, proxy and credential fields start as null until
 * set: a null proxy URI means a direct connection, and a null username means no credentials are
 * registered for that host. Only the server URI and the timeout have no setter, so they come from
 * the constructor or the copied settings.
 */
package com.lannebex.tunnel.http.client;

import java.net.URI;

/**
 * HTTP tunnel client settings that can be changed.
 */
public class DefaultHttpTunnelClientParams implements HttpTunnelClientParams {

    private URI tunnelServerUri;
    private URI proxyUri;
    private String httpUsername;
    private String httpPassword;
    private String proxyUsername;
    private String proxyPassword;
    /**
     * 65536 bytes per direction, which the HTTP tunnel client also uses as its flow-control
     * window.
     */
    private int bufferSize = 65536;
    /**
     * Milliseconds, so 60 seconds, used as both the connect and the read timeout.
     */
    private int timeout = 60000;

    public DefaultHttpTunnelClientParams(URI tunnelServerUri) {
        this.tunnelServerUri = tunnelServerUri;
    }

    /**
     * Copies every getter's value; URI and String are immutable, so sharing those references with
     * the source is enough.
     */
    public DefaultHttpTunnelClientParams(HttpTunnelClientParams params) {
        tunnelServerUri = params.getTunnelServerUri();
        proxyUri = params.getProxyUri();
        httpUsername = params.getHttpUsername();
        httpPassword = params.getHttpPassword();
        proxyUsername = params.getProxyUsername();
        proxyPassword = params.getProxyPassword();
        bufferSize = params.getBufferSize();
        timeout = params.getTimeout();
    }

    @Override
    public URI getTunnelServerUri() {
        return tunnelServerUri;
    }

    @Override
    public URI getProxyUri() {
        return proxyUri;
    }

    public void setProxyUri(URI proxyUri) {
        this.proxyUri = proxyUri;
    }

    @Override
    public String getHttpUsername() {
        return httpUsername;
    }

    public void setHttpUsername(String httpUsername) {
        this.httpUsername = httpUsername;
    }

    @Override
    public String getHttpPassword() {
        return httpPassword;
    }

    public void setHttpPassword(String httpPassword) {
        this.httpPassword = httpPassword;
    }

    @Override
    public String getProxyUsername() {
        return proxyUsername;
    }

    public void setProxyUsername(String proxyUsername) {
        this.proxyUsername = proxyUsername;
    }

    @Override
    public String getProxyPassword() {
        return proxyPassword;
    }

    public void setProxyPassword(String proxyPassword) {
        this.proxyPassword = proxyPassword;
    }

    @Override
    public int getBufferSize() {
        return bufferSize;
    }

    public void setBufferSize(int bufferSize) {
        this.bufferSize = bufferSize;
    }

    @Override
    public int getTimeout() {
        return timeout;
    }
}
