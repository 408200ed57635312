package com.lannebex.tunnel;

/**
 * Tunnel server settings with their default values.
 */
public class DefaultTunnelServerParams implements TunnelServerParams {

    private final int backlog = 50;

    @Override
    public int getBacklog() {
        return backlog;
    }
}
