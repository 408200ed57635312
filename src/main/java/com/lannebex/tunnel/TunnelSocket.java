package com.lannebex.tunnel;

import java.net.Socket;
import java.util.UUID;

/**
 * One end of a tunnel: a socket with the id the tunnel server gave it.
 */
public abstract class TunnelSocket extends Socket {

    /**
     * @return the ID of this tunnel
     */
    public abstract UUID getId();
}
