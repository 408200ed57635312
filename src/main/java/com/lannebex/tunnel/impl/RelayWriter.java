/*
 * An AbstractWriterBase whose output step forwards to the RelayHandler's owner: writeTo passes the
 * stream and byte count to writeRelayData. id, bufferSize and recordBuffer go unchanged to the
 * base constructor.
 */
package com.lannebex.tunnel.impl;

import java.io.IOException;
import java.io.OutputStream;

class RelayWriter extends AbstractWriterBase {

    final RelayHandler relayHandler;

    RelayWriter(RelayHandler relayHandler, String id, int bufferSize,
            boolean recordBuffer) {
        super(id, bufferSize, recordBuffer);
        this.relayHandler = relayHandler;
    }

    @Override
    protected void writeTo(OutputStream out, int bytes) throws IOException {
        relayHandler.owner.writeRelayData(out, bytes);
    }
}
