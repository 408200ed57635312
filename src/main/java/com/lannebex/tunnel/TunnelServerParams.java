package com.lannebex.tunnel;

/**
 * The settings of a tunnel server.
 */
public interface TunnelServerParams {

    /**
     * @return how many tunnels may wait to be accepted
     */
    int getBacklog();
}
