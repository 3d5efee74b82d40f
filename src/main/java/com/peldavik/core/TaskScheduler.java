package com.peldavik.core;

import com.google.protobuf.ByteString;
import com.peldavik.proto.DIRDATAMODEL;
import com.peldavik.systemstate.CacheTransaction;
import com.peldavik.systemstate.StorageDeviceState;

/**
 * Device mode changes inside a cache transaction. The owner of the latest change is recorded
 * with the status: a change made for a principal (a user request) belongs to the user, a change
 * made without one belongs to the health manager. Tasks that no longer fit the new mode are
 * failed by the registry's maintenance scheduler on its next refresh.
 */
public final class TaskScheduler {

    private TaskScheduler() {
    }

    /**
     * Sets the device to the given status on behalf of the health manager.
     *
     * @return true if status or owner changed
     */
    public static boolean changeStatus(CacheTransaction transaction,
                                       StorageDeviceState device,
                                       DIRDATAMODEL.StorageDevice.Status status) {
        return device.setDeviceStatus(status,
                DIRDATAMODEL.StorageDevice.OwnerType.HEALTH_MANAGER);
    }

    /**
     * Sets the device to the given status on behalf of the requesting principal.
     *
     * @return true if status or owner changed
     */
    public static boolean changeStatus(CacheTransaction transaction,
                                       StorageDeviceState device,
                                       DIRDATAMODEL.StorageDevice.Status status,
                                       ByteString principal) {
        return device.setDeviceStatus(status, DIRDATAMODEL.StorageDevice.OwnerType.USER);
    }
}
