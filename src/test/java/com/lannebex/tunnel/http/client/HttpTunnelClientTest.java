package com.lannebex.tunnel.http.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.lannebex.tunnel.TunnelServersTest;
import com.lannebex.tunnel.TunnelSocket;
import com.lannebex.tunnel.impl.SocketTunnelServer;
import com.lannebex.tunnel.socket.SocketAcceptor;
import com.lannebex.tunnel.stub.HttpTunnelServerStandIn;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.URI;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.Test;

public class HttpTunnelClientTest {

    public static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();

    /**
     * Starts a socket tunnel server and the HTTP tunnel server stand-in relaying to it.
     *
     * @return the server, the stand-in's URI in its params
     */
    public static SocketTunnelServer startServers(String credentials, DefaultHttpTunnelClientParams[] params)
            throws IOException {
        ServerSocket serverSocket = TunnelServersTest.serverSocket();
        int port = HttpTunnelServerStandIn.start(0,
                (java.net.InetSocketAddress) serverSocket.getLocalSocketAddress(), credentials)
                .getAddress().getPort();
        params[0] = new DefaultHttpTunnelClientParams(URI.create("http://127.0.0.1:" + port + "/tunnel"));
        return new SocketTunnelServer(new SocketAcceptor(serverSocket), null);
    }

    public static byte[] readAll(InputStream input) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n = input.read(buffer); n >= 0; n = input.read(buffer)) {
            bytes.write(buffer, 0, n);
        }
        return bytes.toByteArray();
    }

    static byte[] data(int length, int seed) {
        byte[] data = new byte[length];
        for (int i = 0; i < length; i++) {
            data[i] = (byte) (i * seed);
        }
        return data;
    }

    @Test(timeout = 30000)
    public void carriesMoreThanItsBufferBothWaysUntilClosed() throws Exception {
        DefaultHttpTunnelClientParams[] params = new DefaultHttpTunnelClientParams[1];
        SocketTunnelServer server = startServers(null, params);
        params[0].setBufferSize(4096);
        HttpTunnelClient client = new HttpTunnelClient(params[0]);
        Future<TunnelSocket> accepted = EXECUTOR.submit(server::accept);
        TunnelSocket clientEnd = client.connect();
        TunnelSocket serverEnd = accepted.get();
        assertEquals(serverEnd.getId(), clientEnd.getId());

        byte[] up = data(65536, 7);
        byte[] down = data(65536, 13);
        Future<byte[]> received = EXECUTOR.submit(() -> {
            serverEnd.getOutputStream().write(down);
            serverEnd.getOutputStream().flush();
            byte[] bytes = new byte[up.length];
            new DataInputStream(serverEnd.getInputStream()).readFully(bytes);
            serverEnd.close();
            return bytes;
        });
        clientEnd.getOutputStream().write(up);
        clientEnd.getOutputStream().flush();
        assertArrayEquals(down, readAll(clientEnd.getInputStream()));
        assertArrayEquals(up, received.get());
        clientEnd.close();

        accepted = EXECUTOR.submit(server::accept);
        TunnelSocket second = client.connect();
        TunnelSocket secondServerEnd = accepted.get();
        second.close();
        assertEquals(-1, secondServerEnd.getInputStream().read());
    }
}
