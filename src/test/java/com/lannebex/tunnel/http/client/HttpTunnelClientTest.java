/*
 * Holds helpers that other tests share: one executor, a socket tunnel server on a free loopback
 * port, an HTTP server relaying to a given server, and an exact-length read. Its own test pushes
 * 64 KiB each way through an HTTP tunnel client whose buffer is 4 KiB, then checks that closing
 * either end shows end of stream at the other.
 */
package com.lannebex.tunnel.http.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.lannebex.tunnel.TunnelServer;
import com.lannebex.tunnel.TunnelServersTest;
import com.lannebex.tunnel.TunnelSocket;
import com.lannebex.tunnel.impl.SocketTunnelServer;
import com.lannebex.tunnel.socket.SocketAcceptor;
import com.lannebex.tunnel.stub.HttpTunnelServerStandIn;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.Test;

public class HttpTunnelClientTest {

    /**
     * A cached pool, shared by the tests, that runs blocking accepts and transfers beside the
     * calling thread; it is never shut down.
     */
    public static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();

    public static SocketTunnelServer socketServer() throws IOException {
        return new SocketTunnelServer(new SocketAcceptor(TunnelServersTest.serverSocket()), null);
    }

    /**
     * Starts the HTTP tunnel server stand-in relaying to the given server.
     */
    public static DefaultHttpTunnelClientParams standIn(TunnelServer server, String credentials)
            throws IOException {
        // Port 0 picks a free port; the context at "/" receives every path, so the "/tunnel" path
        // in the URI still reaches the handler.
        int port = HttpTunnelServerStandIn.start(0, server.getLocalSocketAddress(), credentials)
                .getAddress().getPort();
        return new DefaultHttpTunnelClientParams(URI.create("http://127.0.0.1:" + port + "/tunnel"));
    }

    public static byte[] read(InputStream input, int length) throws IOException {
        byte[] bytes = new byte[length];
        // readFully blocks until all length bytes arrive, or throws an EOFException if the stream
        // ends first.
        new DataInputStream(input).readFully(bytes);
        return bytes;
    }

    static byte[] data(int length, int seed) {
        byte[] data = new byte[length];
        for (int i = 0; i < length; i++) {
            // The product is cut to its low byte, so the values wrap modulo 256: for seed 7, i =
            // 37 gives 259, stored as 3.
            data[i] = (byte) (i * seed);
        }
        return data;
    }

    @Test(timeout = 30000)
    public void carriesMoreThanItsBufferBothWaysUntilClosed() throws Exception {
        SocketTunnelServer server = socketServer();
        DefaultHttpTunnelClientParams params = standIn(server, null);
        // A 4096-byte buffer against 65536 bytes each way makes every transfer span many buffers.
        params.setBufferSize(4096);
        HttpTunnelClient client = new HttpTunnelClient(params);
        Future<TunnelSocket> accepted = EXECUTOR.submit(server::accept);
        TunnelSocket clientEnd = client.connect();
        TunnelSocket serverEnd = accepted.get();
        assertEquals(serverEnd.getId(), clientEnd.getId());

        byte[] up = data(65536, 7);
        byte[] down = data(65536, 13);
        // The server end writes and reads on another thread because both ends send 64 KiB before
        // reading; on one thread a write could wait for a read that never starts.
        Future<byte[]> received = EXECUTOR.submit(() -> {
            serverEnd.getOutputStream().write(down);
            serverEnd.getOutputStream().flush();
            byte[] bytes = read(serverEnd.getInputStream(), up.length);
            serverEnd.close();
            return bytes;
        });
        clientEnd.getOutputStream().write(up);
        clientEnd.getOutputStream().flush();
        assertArrayEquals(down, read(clientEnd.getInputStream(), down.length));
        // After the server end closes, the client must read -1, so end of stream crosses the HTTP
        // tunnel.
        assertEquals(-1, clientEnd.getInputStream().read());
        assertArrayEquals(up, received.get());
        clientEnd.close();

        // The same client opens a second tunnel, and closing the client end must show -1 at the
        // server end.
        accepted = EXECUTOR.submit(server::accept);
        TunnelSocket second = client.connect();
        TunnelSocket secondServerEnd = accepted.get();
        second.close();
        assertEquals(-1, secondServerEnd.getInputStream().read());
    }
}
