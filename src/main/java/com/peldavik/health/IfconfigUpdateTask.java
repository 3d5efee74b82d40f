package com.peldavik.health;

/**
 * Task for updating the interface error metrics on the executor.
 */
class IfconfigUpdateTask implements Runnable {
    final IfconfigMetricsUpdater owner;

    IfconfigUpdateTask(IfconfigMetricsUpdater owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        // Reads the file anew on each run; an unreadable file gives an empty map.
        owner.updateMetrics(NetworkInterfaceStats.read(NetworkInterfaceStats.PROC_NET_DEV));
    }
}
