package com.peldavik.common.device;

import com.peldavik.proto.DIRDATAMODEL;

/**
 * A device a service runs, with the mode the registry last gave it: tells whether a new mode makes
 * the device take part (ONLINE, DRAIN) or drop out (OFFLINE, REGENERATE, DECOMMISSIONED), so the
 * service adds it to or removes it from replication and routing. Until the first mode arrives the
 * device takes no part.
 */
public class PlacementCalculator {

    private final ManagedDevice service;
    private volatile DIRDATAMODEL.StorageDevice.Status status;
    /**
     * Starts true, so a calculator that was never started counts as stopped.
     */
    private volatile boolean stopped = true;

    public PlacementCalculator(ManagedDevice service) {
        this.service = service;
    }

    /** Whether a device in this mode serves no data. */
    public static boolean isUnavailable(DIRDATAMODEL.StorageDevice.Status status) {
        // Any other mode, null included, counts as unavailable.
        return status != DIRDATAMODEL.StorageDevice.Status.ONLINE
                && status != DIRDATAMODEL.StorageDevice.Status.DRAIN;
    }

    public void start() {
        service.start();
        // Cleared only after start returns, so if start throws, the calculator stays stopped.
        stopped = false;
    }

    public void shutdown() {
        // Set before shutdown, so isStopped is true while the service shuts down, even if shutdown
        // throws.
        stopped = true;
        service.shutdown();
    }

    public boolean isStopped() {
        return stopped;
    }

    /** Whether the new mode makes the device take part while it takes none now. */
    public boolean isActivating(DIRDATAMODEL.StorageDevice.Status newStatus) {
        // A null mode counts as taking no part, so a first mode of ONLINE or DRAIN activates. A
        // first mode of OFFLINE neither activates nor deactivates.
        return !isUnavailable(newStatus) && (status == null || isUnavailable(status));
    }

    /** Whether the new mode makes the device drop out while it takes part now. */
    public boolean isDeactivating(DIRDATAMODEL.StorageDevice.Status newStatus) {
        return isUnavailable(newStatus) && status != null && !isUnavailable(status);
    }

    /**
     * isActivating and isDeactivating compare against the stored mode, so call them before this.
     */
    public void updateStatus(DIRDATAMODEL.StorageDevice.Status newStatus) {
        status = newStatus;
    }

    /** Null until the first mode arrives. */
    public DIRDATAMODEL.StorageDevice.Status getStatus() {
        return status;
    }

    public ManagedDevice getService() {
        return service;
    }

    public long getDeviceId() {
        return service.getDevice().getDeviceId();
    }
}
