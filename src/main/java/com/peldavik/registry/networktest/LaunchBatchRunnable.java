package com.peldavik.registry.networktest;

/**
 * After a report of the batch, logs the summary of the run.
 */
class LaunchBatchRunnable implements Runnable {

    final NetworkTestManager manager;

    LaunchBatchRunnable(NetworkTestManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        // The last step of a run; nothing is chained after it.
        manager.logSummary();
    }
}
