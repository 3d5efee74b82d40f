/*
 * Receives the volume's layout version on a fresh start, records it on the task for describe, and
 * decides whether cleanup runs at all.
 */
package com.peldavik.f.cleanup;

import com.peldavik.proto.RPC;
import com.peldavik.maintenance.TaskCallback;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.proto.RPC.RPCHeader.ErrorResponse;

class VolumeCountCallback extends Callback<Integer, RPC.RPCHeader.ErrorResponse> {

    final CleanupVolumeTask task;

    /**
     * The same callback that start stored on the task, passed in separately.
     */
    final TaskCallback completion;

    VolumeCountCallback(CleanupVolumeTask task, TaskCallback completion) {
        this.task = task;
        this.completion = completion;
    }

    @Override
    public void handle(Integer layoutVersion) {
        task.layoutVersion = layoutVersion;
        // layouts below the minimum layout version are not cleaned up
        if (layoutVersion < 6) {
            completion.finish(null);
        } else {
            task.scanLogicalLayouts();
        }

    }

    @Override
    public void onError(RPC.RPCHeader.ErrorResponse error) {
        task.handleError(error);
    }
}
