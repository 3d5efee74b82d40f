/*
 * Raises one volume's metadata layout version to the configured one. start asks the metadata
 * service for the current version, and LayoutVersionCheck hands the answer to update. If an update
 * is needed, update sets the target version, and LayoutVersionUpdate ends the task once it is set.
 * Both callbacks send failures to handleError. start must run first, because every later step
 * reports through the stored completion.
 */
package com.peldavik.maintenance.rollout;

import com.peldavik.database.transaction.ErrorClassifier;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.maintenance.CopyTask;
import com.peldavik.maintenance.CursorMaintenanceTask;
import com.peldavik.maintenance.TaskCallback;
import com.peldavik.metadata.MetadataRequests;
import com.peldavik.metadata.volume.MetadataLayout;
import com.peldavik.proto.RPC.RPCHeader.ErrorResponse;

/**
 * Updates the database schema of one volume (the task's first volume): a volume whose metadata
 * layout version is older than the configured one is set to the configured version.
 */
public class VolumeUpdateTask implements CopyTask {
    final CursorMaintenanceTask task;
    private final MetadataRequests metadataService;
    TaskCallback completion;

    public VolumeUpdateTask(CursorMaintenanceTask task, MetadataRequests metadataService) {
        this.task = task;
        this.metadataService = metadataService;
    }

    @Override
    public void start(TaskCallback completion) {
        assert this.completion == null : "Task already started.";
        // The callback is stored before the request is sent, because a response can call update or
        // handleError, and both use it.
        this.completion = completion;
        metadataService.getMetadataLayoutVersion(getVolumeUuid(), new LayoutVersionCheck(this));
    }

    final void update(int currentVersion) {
        int targetVersion = MetadataLayout.getConfiguredLayoutVersion();
        // A volume that is current or newer is left unchanged and the task finishes with no error.
        // For example, current 3 with target 5 is set to 5, while current 5 or 6 with target 5
        // finishes at once.
        if (currentVersion >= targetVersion) {
            completion.finish(null);
            return;
        }
        Logging.logMessage(Logging.LEVEL_INFO, this, "updating volume %s from metadata layout version %d to %d",
                getVolumeUuid(), currentVersion, targetVersion);
        metadataService.setMetadataLayoutVersion(getVolumeUuid(), targetVersion, new LayoutVersionUpdate(this));
    }

    /** A possible failover abandons the task so it can restart elsewhere; any other error fails it. */
    final void handleError(ErrorResponse error) {
        // The message includes the error type so the reason for the abandonment or failure can be
        // told apart.
        String message = error.getErrorMessage() + " / " + error.getErrorType();
        if (ErrorClassifier.isRetryable(error)) {
            completion.abandon("Abandoned to be restarted elsewhere, because " + message);
        } else {
            completion.finish(message);
        }
    }

    private String getVolumeUuid() {
        // The descriptor must restrict the task to at least one volume, and only the first is
        // updated.
        return task.getTaskDescriptor().getRestrictToVolumes(0);
    }

    @Override
    public String describe(boolean verbose) {
        return "Update of volume " + getVolumeUuid() + " to metadata layout version "
                + MetadataLayout.getConfiguredLayoutVersion();
    }

    /** Receives the volume's current metadata layout version. */
    static class LayoutVersionCheck extends Callback<Number, ErrorResponse> {
        final VolumeUpdateTask owner;

        LayoutVersionCheck(VolumeUpdateTask owner) {
            this.owner = owner;
        }

        @Override
        public void handle(Number version) {
            owner.update(version.intValue());
        }

        @Override
        public void onError(ErrorResponse error) {
            owner.handleError(error);
        }
    }

    /** Ends the task once the new version is set. */
    static class LayoutVersionUpdate extends Callback<Object, ErrorResponse> {
        final VolumeUpdateTask owner;

        LayoutVersionUpdate(VolumeUpdateTask owner) {
            this.owner = owner;
        }

        @Override
        public void handle(Object ignored) {
            // A null message marks success; handleError passes a non-null message for failures.
            owner.completion.finish(null);
        }

        @Override
        public void onError(ErrorResponse error) {
            owner.handleError(error);
        }
    }
}
