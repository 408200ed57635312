/*
 * Opens a tunnel on the wrapped client, reads its id as two longs from an inflating stream over
 * it, and returns a socket that inflates reads and deflates writes at the given level. The peer
 * must therefore send the id compressed, before any data.
 */
package com.lannebex.tunnel.impl;

import com.lannebex.tunnel.TunnelClient;
import com.lannebex.tunnel.TunnelSocket;

import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

/**
 * Deflates what is written to, and inflates what is read from, each tunnel of the wrapped client.
 */
public class ZlibClientTunnel implements TunnelClient {

    private final TunnelClient tunnel;

    private final int level;

    public ZlibClientTunnel(TunnelClient tunnel, int level) {
        this.tunnel = tunnel;
        this.level = level;
    }

    public int getLevel() {
        return level;
    }

    @Override
    public TunnelSocket connect() throws IOException, InterruptedException {
        TunnelSocket tunnelSocket = tunnel.connect();
        try {
            InputStream input = new InflaterInputStream(tunnelSocket.getInputStream());
            UUID id = new UUID(StreamUtil.readLong(input), StreamUtil.readLong(input));
            // With sync flush on, flush() pushes all pending compressed bytes to the tunnel;
            // without it the deflater could keep them and the peer's read would wait.
            return new WrappedTunnelSocket(id, tunnelSocket, input, new DeflaterOutputStream(
                    tunnelSocket.getOutputStream(), new Deflater(level), true));
        } catch (IOException e) {
            // If the id read or the stream setup fails, the inner tunnel is closed before
            // rethrowing, so it is not left open.
            StreamUtil.closeQuietly(tunnelSocket);
            throw e;
        }
    }
}
