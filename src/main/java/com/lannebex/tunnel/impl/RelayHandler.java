/*
 * Runs one HTTP tunnel's relay on its own thread, one POST at a time. Each request carries what
 * the application has written and asks for at most the credit the reader has freed, and the
 * response data is written into the FlowController's buffer. It ends on a 204, on a closing
 * request, or on a failure. When it stops, writers get an error and the tunnel's HTTP client is
 * closed.
 */
package com.lannebex.tunnel.impl;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.util.EntityUtils;

/**
 * The relay loop of one HTTP tunnel: one request at a time, each sending what the application
 * has written and bringing back at most the credit the reader has freed.
 */
final class RelayHandler implements Runnable {

    final HttpTunnelClient owner;

    RelayHandler(HttpTunnelClient owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        FlowController flow = owner.flowController;
        Exception failure = null;
        try {
            while (true) {
                boolean inputClosed;
                boolean close;
                // Waits until there is a reason to send: an error, a close, credit, or outgoing
                // data.
                while (true) {
                    if (flow.error != null) {
                        throw flow.error;
                    }
                    inputClosed = flow.closeState.get() != 0;
                    boolean drained = owner.outgoing.available() == 0;
                    // A tunnel closes once either side is closed and nothing written is left to
                    // send.
                    close = (inputClosed || owner.outputClosed) && drained;
                    if (close || flow.pending.get() > 0 || !drained) {
                        break;
                    }
                    // awaitFlow returns at once if notifyFlow came after the checks above, so no
                    // wakeup is lost.
                    flow.awaitFlow();
                }
                // Takes all the credit; once the reader has closed, it asks for no data.
                int max = inputClosed ? 0 : flow.pending.getAndSet(0);
                // For example, with 65536 credit on a closing tunnel, the request goes to the
                // server URI with ?max=65536&close=1.
                HttpPost request = new HttpPost(owner.params.getTunnelServerUri() + "?max=" + max
                        + (close ? "&close=1" : ""));
                request.setEntity(new RelayWriter(this, owner.sessionId, owner.getBufferSize(),
                        owner.recordBuffer));
                HttpResponse response = owner.send(request);
                byte[] data = response.getEntity() == null ? new byte[0]
                        : EntityUtils.toByteArray(response.getEntity());
                // A 204 from the server, or the answer to a closing request, ends the incoming
                // stream.
                if (close || response.getStatusLine().getStatusCode() == 204) {
                    flow.output.close();
                    break;
                }
                // Returns the unused credit: with max 65536 and 1000 bytes received, 64536 goes
                // back, added to any room the reader freed meanwhile.
                flow.pending.addAndGet(max - data.length);
                try {
                    flow.output.write(data);
                    flow.output.flush();
                } catch (IOException e) {
                    // the reader may close its side while the data is on its way
                    if (flow.closeState.get() == 0) {
                        throw e;
                    }
                }
            }
        } catch (Exception e) {
            failure = e;
            // Passes the failure to the incoming stream's reader.
            flow.output.onError(e);
        } finally {
            // Any later write fails with this error, or with a plain closed error when the relay
            // ended normally.
            owner.outgoing.setError(failure != null ? failure : new IOException("Tunnel closed"));
            try {
                // Closing the client releases every connection this tunnel used.
                owner.httpClient.close();
            } catch (IOException e) {
                // nothing more to do with this tunnel's connections
            }
        }
    }
}
