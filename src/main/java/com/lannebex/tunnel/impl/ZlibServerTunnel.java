/*
 * Takes each tunnel from the attached server through AcceptingTunnelServer, builds a deflating
 * stream over it, writes the tunnel's id through that stream, and returns a socket whose reads
 * inflate. Because the id goes through the deflater first, it matches ZlibClientTunnel, which
 * reads the id from its inflating stream.
 */
package com.lannebex.tunnel.impl;

import com.lannebex.tunnel.DefaultTunnelServerParams;
import com.lannebex.tunnel.ImmutableTunnelServerParams;
import com.lannebex.tunnel.TunnelServer;
import com.lannebex.tunnel.TunnelSocket;

import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

/**
 * Deflates what is written to, and inflates what is read from, each tunnel of the wrapped server.
 */
public class ZlibServerTunnel extends AcceptingTunnelServer {

    private final int level;

    public ZlibServerTunnel(TunnelServer tunnel, int level,
            TunnelServer.TunnelIdGenerator idGenerator) {
        // Uses the default parameters made immutable, and reports the wrapped server's local
        // address as its own.
        super(new ImmutableTunnelServerParams(new DefaultTunnelServerParams()),
                tunnel.getLocalSocketAddress(), idGenerator);
        this.level = level;
        attach(tunnel);
    }

    public int getLevel() {
        return level;
    }

    @Override
    public TunnelSocket accept() throws IOException, InterruptedException {
        TunnelSocket tunnel = super.accept();
        try {
            // This is built before sendId so that the id travels compressed; sync flush lets
            // flush() send pending output at once.
            OutputStream output = new DeflaterOutputStream(tunnel.getOutputStream(),
                    new Deflater(level), true);
            return new WrappedTunnelSocket(sendId(output), tunnel,
                    new InflaterInputStream(tunnel.getInputStream()), output);
        } catch (IOException e) {
            // Closes the accepted tunnel if the id cannot be sent or the streams cannot be built,
            // then rethrows.
            StreamUtil.closeQuietly(tunnel);
            throw e;
        }
    }
}
