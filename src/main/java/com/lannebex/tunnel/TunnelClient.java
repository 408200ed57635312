package com.lannebex.tunnel;

import java.io.IOException;

/**
 * The client side of a tunnel: opens tunnels to a {@link TunnelServer}.
 */
public interface TunnelClient {

    /**
     * Opens a tunnel.
     *
     * @return the connected tunnel, carrying the id the server gave it
     */
    TunnelSocket connect() throws IOException, InterruptedException;
}
