/*
 * Removes the device named first in the task descriptor's device restriction from the registry's
 * replica set. It records the task type and run id as the reason for the change. Success finishes
 * the callback with null, and a registry refusal finishes it with the error text.
 */
package com.peldavik.maintenance.placement;

import com.google.protobuf.ByteString;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.maintenance.CopyTask;
import com.peldavik.maintenance.MaintenanceTask;
import com.peldavik.maintenance.TaskCallback;
import com.peldavik.registry.certificate.ReplicaSetService;

/**
 * Drains or regenerates a registry device (the task's one device): the device leaves the
 * registry's replica set, whose other replicas keep the registry database.
 */
public class RegistryDeviceTask implements CopyTask {
    /**
     * Actor recorded with every removal this task makes.
     */
    private static final ByteString ACTOR_NAME = ByteString.copyFromUtf8("MaintenanceTask");

    private final MaintenanceTask task;
    private final ReplicaSetService replicaSetService;

    public RegistryDeviceTask(MaintenanceTask task, ReplicaSetService replicaSetService) {
        this.task = task;
        this.replicaSetService = replicaSetService;
    }

    @Override
    public void start(TaskCallback callback) {
        String deviceId = getDeviceId();
        try {
            // The reason reads "<task type> task <run id>", for example "X task 42".
            replicaSetService.removeDevice(deviceId, ACTOR_NAME, ByteString.copyFromUtf8(
                    task.getTaskDescriptor().getTaskType() + " task " + task.getTaskRunId()));
        } catch (Exception e) {
            // removeDevice throws its ErrorResponseException unchecked.
            if (!(e instanceof ErrorResponseException)) {
                // Any other exception leaves start without finishing the callback.
                throw e;
            }
            ErrorResponseException error = (ErrorResponseException) e;
            Logging.logMessage(Logging.LEVEL_WARN, this, "could not remove registry device %s from the replica set: %s",
                    deviceId, error.getMessage());
            // The failure text joins the error message and the error type with " / ".
            callback.finish(error.getErrorResponse().getErrorMessage() + " / "
                    + error.getErrorResponse().getErrorType());
            return;
        }
        callback.finish(null);
    }

    private String getDeviceId() {
        // Reads index 0, so the descriptor must name at least one device; the long id becomes its
        // decimal string.
        return String.valueOf(task.getTaskDescriptor().getRestrictToDevices(0));
    }

    @Override
    public String describe(boolean verbose) {
        // The same text is returned whether verbose is set or not.
        return "Removing registry device " + getDeviceId() + " from the registry replica set";
    }
}
