/*
 * Checks that the SSL and zlib layers carry bytes both ways and agree on tunnel ids. Each layer is
 * stacked on an HTTP tunnel client that reaches a socket tunnel server through the HTTP server
 * that standIn starts. assertCarries drives one connect/accept pair and one message each way, and
 * the two tests differ only in how they build the layered client and server.
 */
package com.lannebex.tunnel;

import static com.lannebex.tunnel.http.client.HttpTunnelClientTest.EXECUTOR;
import static com.lannebex.tunnel.http.client.HttpTunnelClientTest.read;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.lannebex.tunnel.http.client.HttpTunnelClient;
import com.lannebex.tunnel.http.client.HttpTunnelClientTest;
import com.lannebex.tunnel.ssl.SSLTunnelClient;
import com.lannebex.tunnel.ssl.SSLTunnelServer;
import com.lannebex.tunnel.zlib.ZlibTunnelClient;
import com.lannebex.tunnel.zlib.ZlibTunnelServer;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.concurrent.Future;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.TrustManagerFactory;

import org.junit.Test;

public class TunnelLayersTest {

    /**
     * Points an HTTP tunnel client at a new HTTP server relaying to the given server, with no
     * credentials demanded.
     */
    static TunnelClient httpClient(TunnelServer server) throws IOException {
        return new HttpTunnelClient(HttpTunnelClientTest.standIn(server, null));
    }

    /** Connects, then sends a message each way. */
    static void assertCarries(TunnelClient client, TunnelServer server, byte[] message)
            throws Exception {
        // Accept runs on the executor before connect because the layered connect waits on the
        // server side (the zlib client reads the id that accept sends, and TLS needs both peers to
        // handshake); on one thread this would block.
        Future<TunnelSocket> accepted = EXECUTOR.submit(server::accept);
        TunnelSocket clientEnd = client.connect();
        TunnelSocket serverEnd = accepted.get();
        // Both ends must report the same id, which the server side picks and sends.
        assertEquals(serverEnd.getId(), clientEnd.getId());
        clientEnd.getOutputStream().write(message);
        // Flushing is needed because a layered stream, such as the deflater, may hold written
        // bytes until flushed.
        clientEnd.getOutputStream().flush();
        // read uses readFully, so it blocks until exactly message.length bytes arrive, or throws
        // at end of stream.
        assertArrayEquals(message, read(serverEnd.getInputStream(), message.length));
        serverEnd.getOutputStream().write(message);
        serverEnd.getOutputStream().flush();
        assertArrayEquals(message, read(clientEnd.getInputStream(), message.length));
        clientEnd.close();
        serverEnd.close();
    }

    @Test(timeout = 30000)
    public void sslCarriesDataAndFailsWhenTheVerifierRefuses() throws Exception {
        // The server's keys and the client's trusted certificates come from the same test store,
        // so the client accepts the server's certificate.
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream input = getClass().getResourceAsStream("/test.p12")) {
            keyStore.load(input, "changeit".toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, "changeit".toCharArray());
        SSLContext serverContext = SSLContext.getInstance("TLS");
        serverContext.init(keys.getKeyManagers(), null, null);
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(keyStore);
        SSLContext clientContext = SSLContext.getInstance("TLS");
        clientContext.init(null, trust.getTrustManagers(), null);

        TunnelServer socketServer = HttpTunnelClientTest.socketServer();
        TunnelClient httpClient = httpClient(socketServer);
        // TLS runs inside the HTTP tunnel: the server wraps the socket server and the client wraps
        // the HTTP client.
        SSLTunnelServer server = new SSLTunnelServer(socketServer, serverContext);
        String[] verified = new String[2];
        // The verifier records what it was given; the assertion below expects "localhost" and
        // "CN=localhost", proving it was called with the given host and the server's certificate.
        assertCarries(new SSLTunnelClient(httpClient, clientContext, "localhost", (host, certificate) -> {
            verified[0] = host;
            verified[1] = certificate.getSubjectX500Principal().getName();
        }), server, "secret".getBytes("US-ASCII"));
        assertArrayEquals(new String[] {"localhost", "CN=localhost"}, verified);

        // A server accept is started so that the handshake has a peer; the verifier then throws,
        // and connect must surface that SSLException, since fail() throws an AssertionError that
        // the catch does not take.
        EXECUTOR.submit(server::accept);
        try {
            new SSLTunnelClient(httpClient, clientContext, "localhost", (host, certificate) -> {
                throw new SSLException("refused");
            }).connect();
            fail();
        } catch (SSLException expected) {
        }
    }

    @Test(timeout = 30000)
    public void zlibCarriesALongRepetitiveMessage() throws Exception {
        TunnelServer socketServer = HttpTunnelClientTest.socketServer();
        TunnelClient httpClient = httpClient(socketServer);
        // Both ends use level 9, which the getLevel checks confirm is kept.
        ZlibTunnelServer server = new ZlibTunnelServer(socketServer, 9);
        ZlibTunnelClient client = new ZlibTunnelClient(httpClient, 9);
        assertEquals(9, server.getLevel());
        assertEquals(9, client.getLevel());
        // 200000 bytes of 'z' deflate to a small fraction of their size, so this checks that
        // inflation restores the full length at each end.
        byte[] message = new byte[200000];
        Arrays.fill(message, (byte) 'z');
        assertCarries(client, server, message);
    }
}
