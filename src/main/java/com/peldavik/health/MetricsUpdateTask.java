package com.peldavik.health;

/**
 * Task for updating metrics asynchronously on the scheduler.
 */
// CHECKSTYLE:OFF VisibilityModifier FINAL
class MetricsUpdateTask implements Runnable {
    /**
     * The collector whose updateMetrics runs on every scheduled round.
     */
    final HostMetricsCollector owner;

    MetricsUpdateTask(HostMetricsCollector owner) {
        this.owner = owner;
    }

    /**
     * Runs on a scheduler thread and delegates all the work to the collector.
     */
    @Override
    public void run() {
        owner.updateMetrics();
    }
}
// CHECKSTYLE:ON
