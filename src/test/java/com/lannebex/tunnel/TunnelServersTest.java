/*
 * Tests three tunnel servers over loopback sockets: a socket server that takes many connections, a
 * direct server built on one socket, and a compound server that merges others until they are
 * removed. The helpers bind a free loopback port, open raw client sockets, and read the 16-byte id
 * that each server writes to a new connection before any data.
 */
package com.lannebex.tunnel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.lannebex.tunnel.impl.DirectTunnelServer;
import com.lannebex.tunnel.impl.SocketTunnelServer;
import com.lannebex.tunnel.impl.StreamUtil;
import com.lannebex.tunnel.socket.SocketAcceptor;
import com.lannebex.tunnel.util.CompoundTunnelServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.UUID;

import org.junit.Test;

public class TunnelServersTest {

    /**
     * Port 0 lets the system pick a free port; the backlog of 50 holds connections until they are
     * taken, and only loopback is bound.
     */
    public static ServerSocket serverSocket() throws IOException {
        return new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
    }

    static Socket connect(ServerSocket serverSocket) throws IOException {
        return new Socket(InetAddress.getLoopbackAddress(), serverSocket.getLocalPort());
    }

    /**
     * The id arrives as two big-endian longs, most significant first, as the UUID constructor
     * takes them.
     */
    static UUID readId(Socket socket) throws IOException {
        InputStream input = socket.getInputStream();
        return new UUID(StreamUtil.readLong(input), StreamUtil.readLong(input));
    }

    @Test(timeout = 10000)
    public void socketServerSendsIdsAndCarriesData() throws Exception {
        try (ServerSocket serverSocket = serverSocket()) {
            SocketTunnelServer server = new SocketTunnelServer(new SocketAcceptor(serverSocket), null);
            // Both clients connect before any accept; the backlog holds them, so the accept loop
            // below does not wait on a client.
            Socket first = connect(serverSocket);
            Socket second = connect(serverSocket);
            Map<UUID, TunnelSocket> accepted = new HashMap<UUID, TunnelSocket>();
            // Accept order is not assumed, so tunnels are kept by id and compared as a set.
            for (int i = 0; i < 2; i++) {
                TunnelSocket tunnel = server.accept();
                accepted.put(tunnel.getId(), tunnel);
            }
            assertEquals(2, accepted.size());
            // The first bytes a raw client reads are its id, which must be among those the server
            // handed out.
            UUID firstId = readId(first);
            assertEquals(accepted.keySet(), new HashSet<UUID>(Arrays.asList(firstId, readId(second))));
            TunnelSocket tunnel = accepted.get(firstId);
            // One byte each way shows that, after the id, the tunnel's streams carry the raw
            // socket's bytes unchanged.
            first.getOutputStream().write(7);
            assertEquals(7, tunnel.getInputStream().read());
            tunnel.getOutputStream().write(8);
            assertEquals(8, first.getInputStream().read());
            server.close();
        }
    }

    @Test(timeout = 10000)
    public void directServerAcceptsItsSocketOnce() throws Exception {
        try (ServerSocket serverSocket = serverSocket(); Socket client = connect(serverSocket)) {
            // The server is built on a socket that has already been accepted: its first accept
            // hands that socket out with an id, and a second accept must throw an IOException.
            DirectTunnelServer server = new DirectTunnelServer(serverSocket.accept(), null);
            TunnelSocket tunnel = server.accept();
            assertEquals(readId(client), tunnel.getId());
            try {
                server.accept();
                fail();
            } catch (IOException expected) {
            }
        }
    }

    @Test(timeout = 10000)
    public void compoundServerAcceptsFromItsServersUntilRemoved() throws Exception {
        try (ServerSocket first = serverSocket(); ServerSocket second = serverSocket()) {
            SocketTunnelServer firstServer = new SocketTunnelServer(new SocketAcceptor(first), null);
            SocketTunnelServer secondServer = new SocketTunnelServer(new SocketAcceptor(second), null);
            // The compound gets its own loopback address with port 0, then takes tunnels from both
            // servers added to it.
            CompoundTunnelServer compound = new CompoundTunnelServer(
                    new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
            compound.addTunnelServer(firstServer);
            compound.addTunnelServer(secondServer);
            // Each id is read before this thread calls accept, so the id must reach the client
            // without waiting for this thread's accept call.
            UUID firstId = readId(connect(first));
            UUID secondId = readId(connect(second));
            // Compared as sets because the compound may return the two tunnels in either order.
            assertEquals(new HashSet<UUID>(Arrays.asList(firstId, secondId)), new HashSet<UUID>(
                    Arrays.asList(compound.accept().getId(), compound.accept().getId())));

            // After removal, the next tunnel from the compound must come from the kept server,
            // while a new connection on the removed one is still taken by firstServer.accept
            // directly.
            compound.removeTunnelServer(firstServer);
            UUID removedId = readId(connect(first));
            UUID keptId = readId(connect(second));
            assertEquals(keptId, compound.accept().getId());
            assertEquals(removedId, firstServer.accept().getId());
        }
    }
}
