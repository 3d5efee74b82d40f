/*
 * Freezes a replicated file on the local store after checking the caller's epoch. freeze chooses
 * between running inline and queueing a FreezeTask. doFreeze does the work and reports through the
 * callback while the busy timer runs.
 */
package com.peldavik.data.localstore.ops;

import com.peldavik.proto.RPC;
import com.peldavik.data.ResponseSink;
import com.peldavik.data.capability.ReplicatedFile;
import com.peldavik.data.metadata.FileHandle;
import com.peldavik.data.metadata.StorageStage;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.foundation.concurrent.ExecutionPolicy;

public class FreezeOps extends StorageOperations {

    public FreezeOps(StorageStage storageStage) {
        super(storageStage);
    }

    public void freeze(ReplicatedFile file, int epoch, ResponseSink sink, ExecutionPolicy policy) {
        // Only an exclusive policy runs inline. Any other policy queues the task, keyed by the
        // file id.
        if (policy.isExclusive()) {
            doFreeze(file, epoch, sink.asCallback(policy));
        } else {
            enqueue(new FreezeTask(this, file.getFileId(), sink, file, epoch));
        }
    }

    /**
     * The epoch is checked before freezing. The callback receives the value returned by freeze().
     */
    final void doFreeze(ReplicatedFile file, int epoch, Callback<Long, RPC.RPCHeader.ErrorResponse> callback) {
        try {
            getStorageDevice().startBusyTimer();
            FileHandle fileOps = openFileForWrite(file);
            checkEpoch(epoch, fileOps);
            callback.onSuccess(fileOps.freeze());
        } catch (Exception e) {
            reportFailure(file, "freezeFile", e, callback);
        } finally {
            // Being in finally, the timer stops on success and on every exception.
            getStorageDevice().stopBusyTimer();
        }
    }
}
