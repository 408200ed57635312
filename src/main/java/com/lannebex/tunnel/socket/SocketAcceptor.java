package com.lannebex.tunnel.socket;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Takes the sockets of a tunnel server from a server socket. Closing that server socket ends the
 * server's accept loop.
 */
public class SocketAcceptor {

    private final ServerSocket serverSocket;

    public SocketAcceptor(ServerSocket serverSocket) {
        this.serverSocket = serverSocket;
    }

    public Socket accept() throws IOException {
        return serverSocket.accept();
    }

    public InetSocketAddress getLocalSocketAddress() {
        return (InetSocketAddress) serverSocket.getLocalSocketAddress();
    }
}
