package com.peldavik.metadata.volume;

/**
 * Periodically checks the leases of the volumes of the online devices.
 */
class LeaseRefreshTask implements Runnable {
    final VolumeManager owner;

    LeaseRefreshTask(VolumeManager owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        // All the lease work, including which devices count as online, is done by
        // checkVolumeLeases.
        owner.checkVolumeLeases();
    }
}
