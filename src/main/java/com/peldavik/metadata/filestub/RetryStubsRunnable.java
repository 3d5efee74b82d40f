package com.peldavik.metadata.filestub;

/**
 * The periodic retry run of a {@link StubCopyDispatcher}: dispatches again every pending stub
 * whose copy token is free.
 */
class RetryStubsRunnable implements Runnable {
    final StubCopyDispatcher dispatcher;

    RetryStubsRunnable(StubCopyDispatcher dispatcher) {
        this.dispatcher = dispatcher;
    }

    @Override
    public void run() {
        // Each run covers all pending stubs with a free token, whatever made them pending.
        dispatcher.dispatchPendingStubs();
    }
}
