/*
 * Opens a tunnel connection through an HTTP tunnel client, and retries when the attempt fails with
 * a 401 or 407 error by asking subclass hooks for credentials and setting them on a per-call copy
 * of the parameters. Separate counters cap server and proxy retries. A null credential, an
 * exhausted counter or any other error rethrows the exception. The base hooks return null, so
 * without an override the first authentication error is rethrown.
 */
package com.lannebex.tunnel.http.client;

import com.lannebex.tunnel.TunnelClient;
import com.lannebex.tunnel.TunnelSocket;

import java.io.IOException;
import java.net.URI;

/**
 * An HTTP tunnel client that asks for HTTP or proxy credentials when the server requires authentication, and
 * retries the connection a limited number of times.
 */
public abstract class AuthenticatingHttpTunnelClient implements TunnelClient {
    /**
     * Applied separately to 401 and 407 retries; zero rethrows the first authentication error.
     */
    private final int maxAuthRetries;
    private final HttpTunnelClientParams params;

    public AuthenticatingHttpTunnelClient(URI tunnelServerUri, int maxAuthRetries) {
        this(new DefaultHttpTunnelClientParams(tunnelServerUri), maxAuthRetries);
    }

    public AuthenticatingHttpTunnelClient(HttpTunnelClientParams params, int maxAuthRetries) {
        if (params == null) {
            throw new NullPointerException(""); //$NON-NLS-1$
        }

        if (maxAuthRetries < 0) {
            throw new IllegalArgumentException(""); //$NON-NLS-1$
        }

        this.maxAuthRetries = maxAuthRetries;
        this.params = new ImmutableHttpTunnelClientParams(params);
    }

    public TunnelSocket connect() throws IOException, InterruptedException {
        int remainingHttpAuthRetries = maxAuthRetries;
        int remainingProxyAuthRetries = maxAuthRetries;

        // Credentials found while retrying are set on this per-call object, not on params.
        DefaultHttpTunnelClientParams createParams = new DefaultHttpTunnelClientParams(params);
        while (true) {
            HttpTunnelClient client = new HttpTunnelClient(createParams);
            try {
                return client.connect();
            } catch (HttpException e) {
                // 401: server authentication required
                if (e.getErrorCode() == 401 && remainingHttpAuthRetries-- > 0) {
                    // With maxAuthRetries 2 the counter passes at 2 and 1, so two 401 retries
                    // happen; a third 401 reaches the else branch and is rethrown.
                    Credentials httpCredentials = getHttpCredentials();
                    if (httpCredentials == null) {
                        throw e;
                    }
                    createParams.setHttpUsername(httpCredentials.getUsername());
                    createParams.setHttpPassword(httpCredentials.getPassword());
                // 407: proxy authentication required
                } else if (e.getErrorCode() == 407
                        && createParams.getProxyUri() != null && remainingProxyAuthRetries-- > 0) {
                    // Reached only when a proxy URI is set; short-circuit evaluation leaves the
                    // proxy counter unchanged otherwise.
                    Credentials proxyCredentials = getProxyCredentials();
                    if (proxyCredentials == null) {
                        throw e;
                    }
                    createParams.setProxyUsername(proxyCredentials.getUsername());
                    createParams.setProxyPassword(proxyCredentials.getPassword());
                } else {
                    throw e;
                }
            }
        }
    }

    /**
     * Subclasses override this to supply credentials; null stops retrying and rethrows the 401.
     */
    protected Credentials getHttpCredentials() {
        return null;
    }

    protected Credentials getProxyCredentials() {
        return null;
    }

    public static class Credentials {
        private String username;
        private String password;

        public Credentials(String username, String password) {
            this.username = username;
            this.password = password;
        }

        public String getUsername() {
            return username;
        }

        public String getPassword() {
            return password;
        }
    }
}
