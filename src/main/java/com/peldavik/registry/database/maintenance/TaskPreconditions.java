package com.peldavik.registry.database.maintenance;

import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.proto.RPC;
import com.peldavik.systemstate.CacheTransaction;

/**
 * What a queued task needs before the scheduler lets it start: the devices and volumes it is
 * restricted to still exist. (Their modes and contents are checked for every task of a device
 * or volume by the scheduler's precondition pass.)
 */
final class TaskPreconditions {

    private TaskPreconditions() {
    }

    /** @throws ErrorResponseException ENTITY_NOT_FOUND naming the first device or volume missing */
    static void checkPreconditions(MaintenanceTask task, CacheTransaction view) throws ErrorResponseException {
        // Devices are checked before volumes, so a task missing both reports the device. Only
        // existence is checked here.
        for (Long deviceId : task.getRestrictToDevicesList()) {
            if (view.getDeviceView(deviceId) == null) {
                throw new ErrorResponseException(RPC.ErrorType.ENTITY_NOT_FOUND,
                        "Task " + task.getId() + " is restricted to unknown device " + deviceId);
            }
        }
        // An empty restriction list passes without any lookup.
        for (String volumeUuid : task.getRestrictToVolumesList()) {
            if (view.getVolume(volumeUuid) == null) {
                throw new ErrorResponseException(RPC.ErrorType.ENTITY_NOT_FOUND,
                        "Task " + task.getId() + " is restricted to unknown volume " + volumeUuid);
            }
        }
    }
}
