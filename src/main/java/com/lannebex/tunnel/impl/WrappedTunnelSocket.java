/*
 * Adapts a Socket into a TunnelSocket with a fixed id. Reads and writes use the streams chosen at
 * construction, while connection state, port, linger and close are answered by the socket itself.
 * The two-argument constructor takes the socket's own streams, and the four-argument one accepts
 * streams layered over them, as the zlib tunnels pass.
 */
package com.lannebex.tunnel.impl;

import com.lannebex.tunnel.TunnelSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;
import java.util.UUID;

/**
 * A tunnel over a socket, with the socket's streams or with streams layered over them.
 */
public class WrappedTunnelSocket extends TunnelSocket {

    public static boolean directStreams;

    private final UUID id;

    private final Socket socket;

    private final InputStream input;

    private final OutputStream output;

    /**
     * Asks the socket for both streams here, so a closed or unconnected socket fails at
     * construction with an IOException.
     */
    public WrappedTunnelSocket(UUID id, Socket socket) throws IOException {
        this(id, socket, socket.getInputStream(), socket.getOutputStream());
    }

    public WrappedTunnelSocket(UUID id, Socket socket, InputStream input, OutputStream output) {
        this.id = id;
        this.socket = socket;
        this.input = input;
        this.output = output;
    }

    @Override
    public UUID getId() {
        return id;
    }

    @Override
    public InputStream getInputStream() {
        return input;
    }

    @Override
    public OutputStream getOutputStream() {
        return output;
    }

    @Override
    public boolean isConnected() {
        return socket.isConnected();
    }

    @Override
    public boolean isClosed() {
        return socket.isClosed();
    }

    @Override
    public int getPort() {
        return socket.getPort();
    }

    @Override
    public int getSoLinger() throws SocketException {
        return socket.getSoLinger();
    }

    @Override
    public void close() throws IOException {
        // Only the socket is closed: streams passed to the four-argument constructor are not
        // finished here, so any data a compressing stream still holds must be flushed first.
        socket.close();
    }
}
