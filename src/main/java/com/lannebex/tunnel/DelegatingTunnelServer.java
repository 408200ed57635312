/*
 * Forwards accept, the accept listener, the local address and close unchanged to the wrapped
 * server, so a subclass can override only the calls it changes and still reach the wrapped server
 * through getDelegate.
 */
package com.lannebex.tunnel;

import java.io.IOException;
import java.net.InetSocketAddress;

/**
 * A tunnel server that passes every call to another one.
 */
public class DelegatingTunnelServer implements TunnelServer {

    /**
     * Set once in the constructor and never checked for null, so a null delegate fails only on the
     * first forwarded call.
     */
    private final TunnelServer delegate;

    public DelegatingTunnelServer(TunnelServer delegate) {
        this.delegate = delegate;
    }

    protected final TunnelServer getDelegate() {
        return delegate;
    }

    @Override
    public TunnelSocket accept() throws IOException, InterruptedException {
        return delegate.accept();
    }

    @Override
    public void setAcceptListener(AcceptListener listener) {
        delegate.setAcceptListener(listener);
    }

    @Override
    public InetSocketAddress getLocalSocketAddress() {
        return delegate.getLocalSocketAddress();
    }

    @Override
    public void close() throws IOException {
        delegate.close();
    }
}
