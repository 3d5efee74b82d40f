/*
 * Deletes one file from a storage device as a queued request. When the request is delivered, it
 * calls the device lease manager's closeFileForRequest with the file id and the owner's persistent
 * format, at the owner's I/O priority. ReplicaCleanup.deleteFile creates it and submits it with a
 * DeleteFileCallback.
 */
package com.peldavik.f.cleanup;

import com.google.protobuf.ByteString;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.foundation.concurrent.ContextScope;
import com.peldavik.foundation.concurrent.ExecutionContext;
import com.peldavik.foundation.concurrent.ExecutionPolicy;
import com.peldavik.maintenance.rpc.RpcRequest;
import com.peldavik.f.volumeprogress.TrackedOperation;
import com.peldavik.proto.FILEDATAMODEL;

class DeleteFileOperation extends RpcRequest {

    /**
     * Storage file id, encoded as UTF-8 bytes by ReplicaCleanup.deleteFile.
     */
    final ByteString fileId;

    /**
     * Supplies the device, the persistent format and the I/O priority when the request is
     * delivered.
     */
    final ReplicaCleanup owner;

    DeleteFileOperation(ReplicaCleanup owner,
            String taskPath,
            int priority,
            TrackedOperation operationProgress,
            ByteString fileId) {
        super(taskPath,
                priority,
                operationProgress);

        this.owner = owner;
        this.fileId = fileId;
    }

    @Override
    public void deliver(final Callback callback) {
        // Read at delivery rather than at construction, so the value is the entry's format at that
        // moment.
        FILEDATAMODEL.PersistentFormat persistenceFormat =
                owner.replicaTask.getPersistentFormat();

        // The priority scope wraps only the call that issues the delete; the deferred policy lets
        // the callback run later.
        try (ContextScope context = ExecutionContext.enterWithPriority(owner.ioPriority)) {
            // delete the file from the storage device
            owner.device.getLeaseManager().closeFileForRequest(
                    fileId,
                    persistenceFormat,
                    callback,
                    ExecutionPolicy.deferred());
        }
    }
}
