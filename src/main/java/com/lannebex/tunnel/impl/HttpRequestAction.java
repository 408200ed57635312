/*
 * Wraps one request of an HttpTunnelClient as a PrivilegedExceptionAction, so it can be run
 * through AccessController.doPrivileged. run simply executes the request with the client's
 * HttpClient and HttpContext.
 */
package com.lannebex.tunnel.impl;

import java.security.PrivilegedExceptionAction;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;

final class HttpRequestAction implements PrivilegedExceptionAction {

    final HttpUriRequest request;

    final HttpTunnelClient tunnelClient;

    public HttpRequestAction(HttpTunnelClient tunnelClient, HttpUriRequest request) {
        this.tunnelClient = tunnelClient;
        this.request = request;
    }

    public HttpResponse execute() throws Exception {
    	// Exceptions from the client propagate unchanged; doPrivileged wraps checked ones in
    	// PrivilegedActionException.
    	return tunnelClient.httpClient.execute(request,
                tunnelClient.httpContext);
    }

	@Override
	public Object run() throws Exception {
		return execute();
	}
}
