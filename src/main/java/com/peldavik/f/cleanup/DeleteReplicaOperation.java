/*
 * Removes one file's local replica from a storage device as a queued request. On delivery it
 * resolves the stripe replica set from the file's current layout and passes it, with the file id
 * and persistent format, to the lease manager's blacklistLocalReplica. The call runs at the
 * owner's I/O priority. ReplicaCleanup.deleteReplica creates it for the DEVICE_NOT_IN_XLOC
 * condition and submits it with a DeleteReplicaCallback.
 */
package com.peldavik.f.cleanup;

import com.google.protobuf.ByteString;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.foundation.concurrent.ContextScope;
import com.peldavik.foundation.concurrent.ExecutionContext;
import com.peldavik.foundation.concurrent.ExecutionPolicy;
import com.peldavik.maintenance.rpc.RpcRequest;
import com.peldavik.f.volumeprogress.TrackedOperation;
import com.peldavik.proto.FILEDATAMODEL;

class DeleteReplicaOperation extends RpcRequest {

    /**
     * Storage file id as UTF-8 bytes, built by ReplicaCleanup.deleteReplica.
     */
    final ByteString fileId;

    /**
     * Provides the file entry, the device and the I/O priority used at delivery.
     */
    final ReplicaCleanup owner;

    DeleteReplicaOperation(ReplicaCleanup owner,
            String taskPath,
            int priority,
            TrackedOperation operationProgress,
            ByteString fileId) {
        super(taskPath, priority, operationProgress);

        this.owner = owner;
        this.fileId = fileId;
    }

    @Override
    public void deliver(final Callback callback) {
        FILEDATAMODEL.PersistentFormat persistenceFormat =
                owner.replicaTask.getPersistentFormat();

        // The scope closes when the block ends, so only the lookup and the blacklist call run at
        // this priority.
        try (ContextScope context = ExecutionContext.enterWithPriority(owner.ioPriority)) {
            // The replica set is resolved from the file layout at the time of delivery rather than
            // when the entry was queued.
            FILEDATAMODEL.ReplicaSet currentReplicaSet =
                    owner.replicaTask.getFile().getStripeReplicaSet(
                            owner.replicaTask.getFileStorageDescriptor()
                                    .getFileLayout());
            // The message is the storage descriptor, to show which layout gave no replica set.
            // With assertions disabled this check does not run.
            assert (currentReplicaSet != null) :
                    owner.replicaTask.getFileStorageDescriptor();

            // delete the replica from the storage device
            owner.device.getLeaseManager().blacklistLocalReplica(
                    fileId,
                    persistenceFormat,
                    currentReplicaSet,
                    callback,
                    ExecutionPolicy.deferred());
        }
    }
}
