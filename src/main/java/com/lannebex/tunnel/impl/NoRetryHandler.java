/*
 * Tells Apache HttpClient not to retry a failed request: retryRequest returns false for every
 * exception and execution count, without consulting the stored sender.
 */
package com.lannebex.tunnel.impl;

import java.io.IOException;

import org.apache.http.client.HttpRequestRetryHandler;
import org.apache.http.protocol.HttpContext;

class NoRetryHandler implements HttpRequestRetryHandler {

    final HttpRequestSender sender;

    NoRetryHandler(HttpRequestSender sender) {
        this.sender = sender;
    }

    @Override
    public boolean retryRequest(IOException exception, int executionCount,
            HttpContext context) {
        return false;
    }
}
