package com.peldavik.registry.certificate;

/**
 * The periodic poll of the federation's remote clusters.
 */
class ClusterPoller implements Runnable {
    private final FederationService federation;

    ClusterPoller(FederationService federation) {
        this.federation = federation;
    }

    @Override
    public void run() {
        // Each run is a single poll. How often it runs is up to whoever schedules it.
        federation.pollRemoteClusters();
    }
}
