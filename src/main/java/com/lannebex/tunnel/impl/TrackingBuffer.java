/*
 * A PipeBuffer that reports its reads and close to a FlowController. Each read adds its byte count
 * to the controller's pending counter and calls notifyFlow when canFlow allows. close moves
 * closeState from 0 to 1 and then notifies. Errors go to fail. When FlowController.toggle is set,
 * the closed, counting, canFlow and close-state checks are skipped.
 */
package com.lannebex.tunnel.impl;

import java.io.IOException;

public final class TrackingBuffer extends PipeBuffer {

    final FlowController flowController;

    public TrackingBuffer(FlowController flowController, int bufferSize) {
        super(bufferSize);
        this.flowController = flowController;
    }

    @Override
    protected void onRead(int bytes) {
    	boolean skipChecks = FlowController.toggle;
    	boolean closed = flowController.endpoint.isClosed();
    	if (!skipChecks) {
    	    // Once the endpoint is closed, reads are neither counted nor signalled.
    	    if (closed) return;
    	    flowController.pending.addAndGet(bytes);
    	}
    	if (!skipChecks && !flowController.canFlow()) return;
        flowController.notifyFlow();
    }

    @Override
    protected void onReaderWaiting() throws IOException {
        super.onReaderWaiting();
    }

    @Override
    protected void onClose() {
        // compareAndSet(0, 1) lets only the first close through; a second close throws
        // IllegalStateException before notifying.
        if (!FlowController.toggle && !flowController.closeState.compareAndSet(0, 1))
            throw new IllegalStateException((String) null);
        flowController.notifyFlow();
    }

    @Override
    protected void onError(Exception e) {
        flowController.fail(e);
    }
}
