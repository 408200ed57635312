/*
 * Opens one tunnel as an HTTP session: connect posts to the server URI, keeps the returned body as
 * the session id, starts a daemon RelayHandler thread and reads the 16-byte tunnel id from the
 * incoming buffer. The returned socket reads from the FlowController's buffer and writes into the
 * outgoing PipeBuffer, which the relay requests drain through writeRelayData. The output stream's
 * hooks and the closing of the write side wake the relay through notifyFlow. send is shared by the
 * session request and every relay request and turns any status other than 200 or 204 into an
 * HttpException.
 */
package com.lannebex.tunnel.impl;

import com.lannebex.tunnel.TunnelSocket;
import com.lannebex.tunnel.http.client.HttpException;
import com.lannebex.tunnel.http.client.HttpTunnelClientParams;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.util.UUID;

import org.apache.http.HttpInetConnection;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.util.EntityUtils;

/**
 * One tunnel to an HTTP tunnel server: opens its session, then {@link RelayHandler} relays the
 * data both ways.
 */
public class HttpTunnelClient extends HttpRequestSender implements TunnelEndpoint {

    final HttpTunnelClientParams params;

    final FlowController flowController;

    /** The data written by the application, sent by the relay requests. */
    final PipeBuffer outgoing;

    /**
     * The application's write side; its hooks wake the relay thread.
     */
    final TunnelOutputStream output;

    /** Whether the relay requests are kept, to be sent again after an authentication challenge. */
    final boolean recordBuffer;

    /**
     * Volatile because the application thread sets it and the relay thread reads it.
     */
    volatile boolean outputClosed;

    private volatile boolean closed;

    /**
     * Set by connect before the relay thread starts; every relay body begins with it.
     */
    String sessionId;

    private UUID id;

    private InetSocketAddress localAddress;

    private InetSocketAddress remoteAddress;

    private final TunnelSocket socket = new TunnelSocket() {

        @Override
        public UUID getId() {
            return id;
        }

        @Override
        public InputStream getInputStream() {
            return flowController.buffer;
        }

        @Override
        public OutputStream getOutputStream() {
            return output;
        }

        @Override
        public boolean isConnected() {
            // Always reports connected, as the socket is only handed out after the session opens.
            return true;
        }

        @Override
        public boolean isClosed() {
            return closed;
        }

        // The server's port, which SSLClientTunnel passes when it layers TLS over this socket,
        // while the endpoint's getPort gives the local port.
        @Override
        public int getPort() {
            return remoteAddress.getPort();
        }

        // Closing the incoming buffer is what the relay sees as the reader's side closing.
        @Override
        public void close() throws IOException {
            closed = true;
            output.close();
            flowController.buffer.close();
        }
    };

    public HttpTunnelClient(HttpTunnelClientParams params) {
        super(params);
        this.params = params;
        // Bodies are kept whenever a username is set, as an authentication challenge makes the
        // client send a request again.
        recordBuffer = params.getHttpUsername() != null || params.getProxyUsername() != null;
        flowController = new FlowController(this);
        outgoing = new PipeBuffer(params.getBufferSize());
        output = new TunnelOutputStream(outgoing) {

            @Override
            protected void onReaderWaiting() {
                flowController.notifyFlow();
            }

            @Override
            protected void onFlush() {
                flowController.notifyFlow();
            }

            @Override
            protected void finishWriting() {
                // outputClosed is set before the wakeup, so the relay sees it when it checks
                // again.
                outputClosed = true;
                flowController.notifyFlow();
            }
        };
    }

    /**
     * Opens the session, starts the relay and reads the tunnel id.
     *
     * @throws HttpException if the server or the proxy answers with an error status
     */
    public TunnelSocket connect() throws IOException, InterruptedException {
        try {
            // The session request carries no body and is posted to the bare server URI.
            HttpResponse response = send(new HttpPost(params.getTunnelServerUri()));
            HttpInetConnection connection = httpContext.getConnection(HttpInetConnection.class);
            localAddress = new InetSocketAddress(connection.getLocalAddress(),
                    connection.getLocalPort());
            remoteAddress = new InetSocketAddress(connection.getRemoteAddress(),
                    connection.getRemotePort());
            // The whole response body is the session id.
            sessionId = EntityUtils.toString(response.getEntity());
        } catch (IOException e) {
            // On any failure up to here the HTTP client is closed, so no connection is left open.
            httpClient.close();
            throw e;
        }
        // Daemon, so an open tunnel does not keep the JVM from exiting.
        Thread thread = new Thread(new RelayHandler(this), "HTTP tunnel " + sessionId);
        thread.setDaemon(true);
        thread.start();
        InputStream input = flowController.buffer;
        try {
            // The first 16 bytes that the relay delivers are the tunnel id, most significant long
            // first; a failure closes the socket, which stops the relay.
            id = new UUID(StreamUtil.readLong(input), StreamUtil.readLong(input));
        } catch (IOException e) {
            socket.close();
            throw e;
        }
        return socket;
    }

    HttpResponse send(HttpUriRequest request) throws IOException {
        HttpResponse response;
        try {
            // Runs the request through HttpRequestAction in a privileged block, unwrapping its
            // checked exception into an IOException.
            response = (HttpResponse) AccessController.doPrivileged(
                    new HttpRequestAction(this, request));
        } catch (PrivilegedActionException e) {
            throw StreamUtil.toIOException(e.getException());
        }
        int status = response.getStatusLine().getStatusCode();
        if (status != 200 && status != 204) {
            // The error body is consumed before throwing; a proxy answering 407, for example,
            // gives an HttpException with code 407 and its reason phrase.
            EntityUtils.consume(response.getEntity());
            throw new HttpException(status, response.getStatusLine().getReasonPhrase());
        }
        return response;
    }

    /**
     * Writes up to the given number of bytes that the application has written to a relay body.
     */
    void writeRelayData(OutputStream out, int bytes) throws IOException {
        // Only writes when data is waiting, so a relay request can carry nothing but the session
        // id line.
        if (outgoing.available() > 0) {
            outgoing.writeTo(out, bytes);
            outgoing.signalSpace();
        }
    }

    @Override
    public UUID getId() {
        return id;
    }

    @Override
    public InetSocketAddress getLocalAddress() {
        return localAddress;
    }

    @Override
    public InetSocketAddress getRemoteAddress() {
        return remoteAddress;
    }

    @Override
    public int getPort() {
        return localAddress.getPort();
    }

    @Override
    public int getBufferSize() {
        return params.getBufferSize();
    }

    @Override
    public int getTimeout() {
        return params.getTimeout();
    }

    @Override
    public boolean isClosed() {
        return closed;
    }

    /**
     * The window equals the buffer size, so the server is never given more credit than the
     * incoming buffer can hold.
     */
    @Override
    public int getWindowSize() {
        return params.getBufferSize();
    }
}
