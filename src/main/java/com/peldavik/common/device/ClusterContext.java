package com.peldavik.common.device;

import com.peldavik.common.ids.DeviceTarget;
import com.peldavik.common.ids.ServerContext;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.proto.DIRDATAMODEL;
import com.peldavik.proto.DIRTYPES;

import java.util.Collection;
import java.util.function.Function;

/**
 * A service's view of the data devices of the cluster: a snapshot of the devices by id (the
 * directory) and the set of devices suitable for placement. A context that is renewed from the
 * registry is started and stopped with its service.
 */
public interface ClusterContext {

    /**
     * A placeholder for ids the context does not know: no host, offline and not available, so
     * lookups never return null.
     */
    static Function<Long, DeviceInfo> unknownDeviceFactory(DIRTYPES.ServiceOrDeviceType type) {
        // The host is an empty ServerContext, so DeviceDirectory.getServices leaves placeholders
        // out; each call builds a new instance.
        return deviceId -> DeviceInfo.builder()
                .setHost(new ServerContext(""))
                .setDeviceKey(new DeviceTarget(deviceId, type))
                .setStatus(DIRDATAMODEL.StorageDevice.Status.OFFLINE)
                .setAvailable(false)
                .build();
    }

    /**
     * No-ops for a context that holds a fixed snapshot and never renews.
     */
    default void start() {
    }

    default void stop() {
    }

    /** Asks for a new snapshot now. */
    default void renew() {
    }

    DeviceDirectory getDeviceDirectory();

    DeviceInfo getDevice(long deviceId);

    Collection<DeviceInfo> getDevices();

    DeviceSet getDeviceSet();

    default Collection<DeviceInfo> getSuitableDevices() {
        // By default, every device in the device set counts as suitable.
        return getDeviceSet();
    }

    /** Time of the last snapshot in ms, 0 for a context that does not renew. */
    default long getLastUpdate() {
        return 0L;
    }

    /**
     * Throws RETRY while the snapshot is older than the given update log sequence number; a task
     * must not read devices older than its minimum.
     */
    void checkUpToDate(DIRTYPES.DatabaseSequenceNumber minimum) throws ErrorResponseException;

    default long getSequenceNumber() {
        // Only contexts that override this support it; the default always throws.
        throw new UnsupportedOperationException();
    }

    default Collection<DeviceInfo> unsupportedDevices() {
        // Only contexts that override this support it; the default always throws.
        throw new UnsupportedOperationException();
    }
}
