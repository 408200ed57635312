/*
 * Builds the HTTP client that carries every request of one tunnel. The tunnel server's credentials
 * are registered first and the proxy's only when a proxy URI is set. Both are keyed to their own
 * host and port, so each set is offered only to the host that asks for it.
 */
package com.lannebex.tunnel.impl;

import com.lannebex.tunnel.http.client.HttpTunnelClientParams;

import java.net.URI;

import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScheme;
import org.apache.http.auth.AuthSchemeProvider;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.NTCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.config.AuthSchemes;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.impl.auth.BasicSchemeFactory;
import org.apache.http.impl.auth.NTLMScheme;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.protocol.HttpContext;

/**
 * Holds the HTTP client of one tunnel, set up from the tunnel client's settings: no retries,
 * NTLM and Basic authentication, the proxy and the credentials.
 */
class HttpRequestSender {

    final CloseableHttpClient httpClient;

    /**
     * One context for the whole tunnel; HttpTunnelClient.connect reads from it the connection that
     * the session request used.
     */
    final HttpClientContext httpContext = HttpClientContext.create();

    HttpRequestSender(HttpTunnelClientParams params) {
        CredentialsProvider credentials = new BasicCredentialsProvider();
        addCredentials(credentials, params.getTunnelServerUri(), params.getHttpUsername(),
                params.getHttpPassword());
        // The one value serves as both the connect timeout and the socket read timeout.
        int timeout = params.getTimeout();
        // Only NTLM and Basic are registered, so the client answers no other authentication
        // scheme; the retry handler is given this sender.
        HttpClientBuilder builder = HttpClientBuilder.create()
                .setRetryHandler(new NoRetryHandler(this))
                .setDefaultAuthSchemeRegistry(RegistryBuilder.<AuthSchemeProvider> create()
                        .register(AuthSchemes.NTLM, new AuthSchemeProvider() {
                            @Override
                            public AuthScheme create(HttpContext context) {
                                // A new scheme with its own engine for every authentication.
                                return new NTLMScheme(new NtlmEngineImpl());
                            }
                        })
                        .register(AuthSchemes.BASIC, new BasicSchemeFactory())
                        .build())
                .setDefaultCredentialsProvider(credentials)
                .setDefaultRequestConfig(RequestConfig.custom().setConnectTimeout(timeout)
                        .setSocketTimeout(timeout).build());
        URI proxyUri = params.getProxyUri();
        if (proxyUri != null) {
            // A proxy URI without an explicit port gives -1 here.
            builder.setProxy(new HttpHost(proxyUri.getHost(), proxyUri.getPort(),
                    proxyUri.getScheme()));
            addCredentials(credentials, proxyUri, params.getProxyUsername(),
                    params.getProxyPassword());
        }
        httpClient = builder.build();
    }

    private static void addCredentials(CredentialsProvider credentials, URI uri,
            String username, String password) {
        // A null username skips the scope, so that host gets no credentials and a challenge from
        // it goes unanswered.
        if (username != null) {
            // NTCredentials with no workstation or domain serve both Basic and NTLM; a URI without
            // a port gives -1, which AuthScope treats as any port.
            credentials.setCredentials(new AuthScope(uri.getHost(), uri.getPort()),
                    new NTCredentials(username, password, null, null));
        }
    }
}
