package com.peldavik.metadata.copy;

import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.proto.GLOBALCONFIGURATION;
import com.peldavik.proto.RPC;
import com.peldavik.rpc.ErrorResponses;

/**
 * Receives the external storage location of a copy from or to the cloud: its access keys go into
 * the cloud side of the job (the source for a copy from the cloud, else the target), then the
 * copy starts. A missing or deleted location fails the copy.
 */
class CopyStartResponseHandler extends Callback<GLOBALCONFIGURATION.ExternalStorageLocation, RPC.RPCHeader.ErrorResponse> {
    private final CopyStartTask task;

    CopyStartResponseHandler(CopyStartTask task) {
        this.task = task;
    }

    @Override
    public void handle(GLOBALCONFIGURATION.ExternalStorageLocation location) {
        // Access to a deleted location is counted under the location id before the copy is failed.
        if (location != null && location.getDeleted()) {
            CopyScheduler.deletedLocationAccessMetric
                    .counter("external-location-id=" + task.target.toStringUtf8()).increment();
        }
        // A null or deleted location fails the copy with entity-not-found, and the job is left
        // unchanged.
        if (location == null || location.getDeleted()) {
            task.callback.onFailure(ErrorResponses.entityNotFound(
                    "External location " + task.target.toStringUtf8() + " cannot be found."));
            return;
        }
        CopyworkerJob job = task.copyTask;
        // With force, the credentials go to the job's source, else to its target.
        if (task.force) {
            job.setSource(CopyScheduler.applyExternalCredentials(job.getSource(), location));
        } else {
            job.setTarget(CopyScheduler.applyExternalCredentials(job.getTarget(), location));
        }
        // Success is reported only after the credentials have been applied to the job.
        task.callback.onSuccess(null);
    }

    @Override
    public void onError(RPC.RPCHeader.ErrorResponse error) {
        // The error response is passed on unchanged.
        task.callback.onFailure(error);
    }
}
