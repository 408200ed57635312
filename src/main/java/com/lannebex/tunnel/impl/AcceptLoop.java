package com.lannebex.tunnel.impl;

import java.net.Socket;
import java.util.UUID;

/**
 * The thread of a {@link SocketTunnelServer}: takes each socket from its acceptor, sends it the
 * tunnel id and registers it, while it is the server's thread.
 */
final class AcceptLoop implements Runnable {

    private final SocketTunnelServer server;

    AcceptLoop(SocketTunnelServer server, EmptyHolder holder) {
        this.server = server;
    }

    @Override
    public void run() {
        while (server.thread == Thread.currentThread()) {
            Socket socket = null;
            try {
                socket = server.acceptor.accept();
                UUID id = server.sendId(socket.getOutputStream());
                if (!server.register(new WrappedTunnelSocket(id, socket))) {
                    socket.close();
                }
            } catch (Exception e) {
                StreamUtil.closeQuietly(socket);
                if (server.thread == Thread.currentThread()) {
                    server.onFail(e);
                }
            }
        }
    }
}
