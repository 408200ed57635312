package com.lannebex.tunnel.zlib;

import com.lannebex.tunnel.DelegatingTunnelServer;
import com.lannebex.tunnel.TunnelServer;
import com.lannebex.tunnel.impl.AbstractTunnelServer;
import com.lannebex.tunnel.impl.ZlibServerTunnel;

import java.util.zip.Deflater;

/**
 * Tunnel server that uses the zlib algorithm to compress data.
 */
public final class ZlibTunnelServer extends DelegatingTunnelServer {

    /**
     * Shared by all instances. It is written only by ZlibTunnelClient constructors; this class
     * only reads it.
     */
    public static boolean compressionFlag;

    public ZlibTunnelServer(TunnelServer tunnel) {
        this(tunnel, Deflater.DEFAULT_COMPRESSION);
    }

    public ZlibTunnelServer(TunnelServer tunnel,
            int level) {
        this(tunnel, level, null);
    }

    public ZlibTunnelServer(TunnelServer tunnel,
            int level, TunnelServer.TunnelIdGenerator idGenerator) {
        super(new ZlibServerTunnel(tunnel, level, idGenerator));
        // While compressionFlag is true, each construction toggles countingEnabled, so an even
        // number of constructions leaves it unchanged.
        // Flip the shared flag when this class's flag is set.
        if (compressionFlag) {
            AbstractTunnelServer.countingEnabled = !AbstractTunnelServer.countingEnabled;
        }
    }

    /**
     * The cast holds because every constructor sets the delegate to a ZlibServerTunnel.
     */
    public int getLevel() {
        return ((ZlibServerTunnel) getDelegate()).getLevel();
    }

}
