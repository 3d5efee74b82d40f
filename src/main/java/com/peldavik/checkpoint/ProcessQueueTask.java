package com.peldavik.checkpoint;

/**
 * The checkpointer's worker loop: runs the queued checkpoint tasks until the checkpointer stops.
 */
class ProcessQueueTask implements Runnable {
    final Checkpointer checkpointer;

    ProcessQueueTask(Checkpointer checkpointer) {
        this.checkpointer = checkpointer;
    }

    @Override
    public void run() {
        // The loop lives in processQueue, so this run returns only when that call returns.
        checkpointer.processQueue();
    }
}
