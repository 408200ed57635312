/*
 * Serves one already-connected Socket as a tunnel. The first accept creates a tunnel id and writes
 * it to the peer as two big-endian longs. It then wraps the socket with that id, registers it and
 * returns the result of the base class's accept. Later accepts throw IOException, guarded by an
 * atomic flag, unless SocketTunnelServer.debugFlag is set. Parameters are fixed defaults, and the
 * local address comes from the socket.
 */
package com.lannebex.tunnel.impl;

import com.lannebex.tunnel.DefaultTunnelServerParams;
import com.lannebex.tunnel.ImmutableTunnelServerParams;
import com.lannebex.tunnel.TunnelServer;
import com.lannebex.tunnel.TunnelSocket;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

public class DirectTunnelServer extends AbstractTunnelServer {

	private final Socket socket;
	/**
	 * Moved from false to true by the first accept; compareAndSet ensures only one caller wins
	 * even when calls race.
	 */
	private final AtomicBoolean acceptStarted = new AtomicBoolean(false);

	private static final String message = decode("");

	public DirectTunnelServer(Socket socket, TunnelServer.TunnelIdGenerator idGenerator) {
		super(new ImmutableTunnelServerParams(new DefaultTunnelServerParams()), (InetSocketAddress) socket
				.getLocalSocketAddress(), idGenerator);

		this.socket = socket;
	}

	@Override
	public TunnelSocket accept() throws IOException, InterruptedException {
		boolean debug = SocketTunnelServer.debugFlag;
		// Without debugFlag, only the caller that flips acceptStarted continues, and every later
		// call throws.
		if (!debug && !acceptStarted.compareAndSet(false, true))
			throw new IOException(message);

		UUID id = newId();
		// The 16-byte id is sent high half first, which is the order StreamUtil.readLong reads
		// back. It is flushed before registering so the peer receives it without waiting for more
		// output.
		OutputStream output = socket.getOutputStream();
		StreamUtil.writeLong(output, id.getMostSignificantBits());
		StreamUtil.writeLong(output, id.getLeastSignificantBits());
		output.flush();

		register(new WrappedTunnelSocket(id, socket));

        TunnelSocket r = super.accept();

        if (debug) {
            AbstractTunnelServer.toggle = !AbstractTunnelServer.toggle;
        }

		return r;
	}

	// Decodes an obfuscated string constant.
	private static String decode(String encoded) {
		// Each character is XORed with one of five keys picked by its index modulo 5. The result
		// is interned, so equal results share one String instance.
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
				case 0:
					key = 77;
					break;
				case 1:
					key = 61;
					break;
				case 2:
					key = 112;
					break;
				case 3:
					key = 122;
					break;
				default:
					key = 86;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}
}
