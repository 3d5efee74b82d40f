package com.peldavik.metadata.copy;

/**
 * The periodic cleanup of the copy status database of every registered volume.
 */
class CleanupTask implements Runnable {
    private final CopyDispatcher dispatcher;

    CleanupTask(CopyDispatcher dispatcher) {
        this.dispatcher = dispatcher;
    }

    @Override
    public void run() {
        dispatcher.cleanupStatusDb();
    }
}
