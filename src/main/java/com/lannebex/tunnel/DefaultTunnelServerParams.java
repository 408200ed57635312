package com.lannebex.tunnel;

/**
 * Tunnel server settings that can be changed.
 */
public class DefaultTunnelServerParams implements TunnelServerParams {

    private int backlog = 50;

    @Override
    public int getBacklog() {
        return backlog;
    }

    public void setBacklog(int backlog) {
        this.backlog = backlog;
    }
}
