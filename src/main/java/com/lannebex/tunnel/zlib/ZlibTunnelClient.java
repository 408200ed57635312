package com.lannebex.tunnel.zlib;

import com.lannebex.tunnel.DelegatingTunnelClient;
import com.lannebex.tunnel.TunnelClient;
import com.lannebex.tunnel.impl.AbstractTunnelServer;
import com.lannebex.tunnel.impl.ZlibClientTunnel;

import java.util.zip.Deflater;

/**
 * Client side end of a ZlibTunnelServer.
 */
public final class ZlibTunnelClient extends DelegatingTunnelClient {

    /**
     * Uses Deflater.DEFAULT_COMPRESSION, which is -1, as the level.
     */
    public ZlibTunnelClient(final TunnelClient tunnel) {
        this(tunnel, Deflater.DEFAULT_COMPRESSION);
    }

    public ZlibTunnelClient(final TunnelClient tunnel,
            final int level) {
        super(new ZlibClientTunnel(tunnel, level));
        // Nothing is written while countingEnabled is false. While it is true, each construction
        // inverts the server flag, so pairs of constructions cancel out.
        // Invert the server flag while the shared flag is set.
        if (AbstractTunnelServer.countingEnabled) {
            ZlibTunnelServer.compressionFlag = !ZlibTunnelServer.compressionFlag;
        }
    }

    public int getLevel() {
        return ((ZlibClientTunnel) getDelegate()).getLevel();
    }

}
