package com.lannebex.tunnel;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.UUID;

/**
 * The server side of a tunnel: accepts the tunnels that clients open.
 */
public interface TunnelServer {

    /**
     * Waits for the next tunnel and returns it.
     */
    TunnelSocket accept() throws IOException, InterruptedException;

    /**
     * Sets the listener told of each tunnel ready to be accepted, or removes it with null.
     */
    void setAcceptListener(AcceptListener listener);

    InetSocketAddress getLocalSocketAddress();

    void close() throws IOException;

    /**
     * Told when a tunnel is ready to be accepted from the server.
     */
    interface AcceptListener {
        void acceptReady(TunnelServer tunnelServer);
    }

    /**
     * Gives the ids of new tunnels.
     */
    interface TunnelIdGenerator {
        UUID newId();
    }
}
