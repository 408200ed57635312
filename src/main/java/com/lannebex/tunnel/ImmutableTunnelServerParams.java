package com.lannebex.tunnel;

/**
 * A copy of tunnel server settings that cannot be changed.
 */
public final class ImmutableTunnelServerParams implements TunnelServerParams {

    private final int backlog;

    public ImmutableTunnelServerParams(TunnelServerParams params) {
        this.backlog = params.getBacklog();
    }

    @Override
    public int getBacklog() {
        return backlog;
    }
}
