/*
 * Drives an AbstractTunnelServer from a SocketAcceptor on its own thread. startThread creates and
 * starts a thread running AcceptLoop for this server, named from a message prefix plus the local
 * address. onClose and onFail drop that thread reference, and onFail also logs the failure through
 * SLF4J. Parameters are fixed defaults, and the local address comes from the acceptor.
 */
package com.lannebex.tunnel.impl;

import com.lannebex.tunnel.DefaultTunnelServerParams;
import com.lannebex.tunnel.ImmutableTunnelServerParams;
import com.lannebex.tunnel.TunnelServer;
import com.lannebex.tunnel.socket.SocketAcceptor;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SocketTunnelServer extends AbstractTunnelServer {

    private static final String[] messages = { decode(""), decode("") };

    static final Logger log = LoggerFactory.getLogger(SocketTunnelServer.class);

    final SocketAcceptor acceptor;

    /**
     * volatile so that clearing it in onClose or onFail is visible to other threads; clearing it
     * neither stops nor joins the thread.
     */
    volatile Thread thread = null;

    /**
     * Public static read by DirectTunnelServer.accept; when set, that method allows repeated
     * accepts.
     */
    public static boolean debugFlag;

    public SocketTunnelServer(SocketAcceptor acceptor,
            TunnelServer.TunnelIdGenerator idGenerator) {
        super(new ImmutableTunnelServerParams(new DefaultTunnelServerParams()), acceptor
                .getLocalSocketAddress(), idGenerator);

        this.acceptor = acceptor;
    }

    @Override
    protected void startThread() {
        // Each call creates a new thread and overwrites the reference to any earlier one.
        thread = new Thread(new AcceptLoop(this, null), messages[1]
                + getLocalSocketAddress());
        thread.start();
    }

    @Override
    protected void onClose() throws IOException {
        thread = null;
    }

    @Override
    protected void onFail(Exception e) {
        this.thread = null;
        // The exception is passed as the throwable argument, so SLF4J logs its stack trace along
        // with the message.
        log.error(messages[0], e);
    }

    // Decodes an obfuscated string constant.
    private static String decode(String encoded) {
        // XORs each character with one of five keys chosen by index modulo 5 and interns the
        // result.
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 80;
                    break;
                case 1:
                    key = 63;
                    break;
                case 2:
                    key = 82;
                    break;
                case 3:
                    key = 121;
                    break;
                default:
                    key = 50;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
