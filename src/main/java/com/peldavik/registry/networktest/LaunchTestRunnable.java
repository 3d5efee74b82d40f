package com.peldavik.registry.networktest;

/**
 * After the single 1:1 test, starts the parallel 1:1 tests.
 */
class LaunchTestRunnable implements Runnable {

    final NetworkTestManager manager;

    LaunchTestRunnable(NetworkTestManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        // Chained as the completion step of the single 1:1 test.
        manager.launchParallelTests();
    }
}
