package com.peldavik.health;

/**
 * Task for updating the Jetty metrics on the scheduler.
 */
class JettyUpdateTask implements Runnable {
    final JettyMetricsUpdater owner;

    JettyUpdateTask(JettyMetricsUpdater owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.updateMetrics();
    }
}
