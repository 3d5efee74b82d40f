/*
 * Applies an initial fast write on a backup. The request's object number and block metadata, the
 * file's lock manager and the payload form an ObjectWrite, which the device's chunk store writes
 * using the request's sync and direct flags. EC options are attached only when the request carries
 * them. BackupInitialFastWriteCallback turns the result into the reply through this handler's
 * complete or fail.
 */
package com.peldavik.data.replication;

import com.peldavik.data.StorageDevice;
import com.peldavik.data.capability.OpenFileRef;
import com.peldavik.data.capability.ReplicatedFile;
import com.peldavik.data.metadata.ObjectWrite;
import com.peldavik.data.replication3.FastWriteVersions;
import com.peldavik.data.replication4.EcCommitOptions;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.buffer.ReusableBuffer;
import com.peldavik.foundation.concurrent.Task;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.metrics.BucketedTimer;
import com.peldavik.proto.STORAGESERVICEREPLICATION.InitialFastWriteRequest;
import com.peldavik.rpc.RpcContext;

import java.util.Map;

public class BackupInitialFastWriteHandler
    extends ReplicationOperation<InitialFastWriteRequest> {

    public BackupInitialFastWriteHandler(Map timings) {
        super(timings, replicationOpsInFlight.counter("op=backupInitialFastWrite"));
    }

    @Override
    protected BucketedTimer createTimer() {
        // no dedicated timer for this operation
        return null;
    }

    @Override
    protected boolean validate(InitialFastWriteRequest request, ReusableBuffer payload) {
        // Besides positive block and object sizes and a replica set, the object version must pass
        // FastWriteVersions.isValidVersion and a payload must be present, because execute builds a
        // view buffer from it.
        return (request.hasOnDiskFormat() &&
                request.getOnDiskFormat().getBlockSizeBytes() > 0 &&
                request.getOnDiskFormat().getObjectSizeBytes() > 0 &&
                request.hasReplicaSet() &&
                FastWriteVersions.isValidVersion(request.getObjectVersion()) &&
                payload != null);
    }

    @Override
    protected void execute(InitialFastWriteRequest request, ReusableBuffer payload,
                           RpcContext rpc, OpenFileRef file, StorageDevice sd,
                           BucketedTimer localTimer, Task task) throws ErrorResponseException {
        ReplicatedFile replicatedFile = file.getFile();

        Logging.logMessage(
                Logging.LEVEL_DEBUG,
                this,
                "backup initial fast write (f:%s)",
                replicatedFile.getFileId()
        );

        // Null here means the write is made without EC commit options.
        EcCommitOptions ecCommitOptions = null;
        if (request.hasEcOptions()) {
            ecCommitOptions = new EcCommitOptions(request.getEcOptions());
        }

        ObjectWrite write = new ObjectWrite(request.getObjectNumber(),
                request.getBlockMetadataList(), replicatedFile.getLockManager(),
                payload);
        // The chunk store receives a view buffer of the payload, while the ObjectWrite holds the
        // payload itself. The fixed true argument is the same for every write from this handler.
        sd.getChunkStore().writeBlockData(replicatedFile, write,
                request.getSyncWrite(), request.getDirectWrite(),
                true,
                payload.createViewBuffer(), ecCommitOptions,
                new BackupInitialFastWriteCallback(this, task, request, rpc, file,
                        localTimer), task.getContext());
    }


}
