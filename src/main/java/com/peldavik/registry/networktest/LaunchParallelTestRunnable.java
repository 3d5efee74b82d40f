package com.peldavik.registry.networktest;

/**
 * After the parallel 1:1 tests, starts the batch of clients measuring against one server.
 */
class LaunchParallelTestRunnable implements Runnable {

    final NetworkTestManager manager;

    LaunchParallelTestRunnable(NetworkTestManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        // Chained as the completion step of the parallel 1:1 tests.
        manager.launchBatch();
    }
}
