package com.lannebex.tunnel;

import java.io.IOException;

/**
 * A tunnel client that passes every call to another one.
 */
public class DelegatingTunnelClient implements TunnelClient {

    private final TunnelClient delegate;

    public DelegatingTunnelClient(TunnelClient delegate) {
        this.delegate = delegate;
    }

    protected final TunnelClient getDelegate() {
        return delegate;
    }

    @Override
    public TunnelSocket connect() throws IOException, InterruptedException {
        return delegate.connect();
    }
}
