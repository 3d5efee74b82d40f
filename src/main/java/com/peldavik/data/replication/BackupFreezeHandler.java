/*
 * Handles a backup freeze request by checking its fields and then having the device's truncate
 * operations freeze the file under the expected primary epoch. The result comes back through
 * BackupFreezeCallback, which calls this handler's complete or fail, and the base operation counts
 * the request in flight under op=backupFreeze.
 */
package com.peldavik.data.replication;

import com.peldavik.data.StorageDevice;
import com.peldavik.data.capability.OpenFileRef;
import com.peldavik.data.capability.ReplicatedFile;
import com.peldavik.foundation.buffer.ReusableBuffer;
import com.peldavik.foundation.concurrent.Task;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.metrics.BucketedTimer;
import com.peldavik.proto.STORAGESERVICEREPLICATION.BackupFreezeFileRequest;
import com.peldavik.rpc.RpcContext;

import java.util.Map;

public class BackupFreezeHandler
    extends ReplicationOperation<BackupFreezeFileRequest> {

    public BackupFreezeHandler(Map timings) {
        super(timings, replicationOpsInFlight.counter("op=backupFreeze"));
    }

    @Override
    protected BucketedTimer createTimer() {
        // no dedicated timer for this operation
        return null;
    }

    @Override
    protected boolean validate(BackupFreezeFileRequest request, ReusableBuffer payload) {
        // Unlike the EC commit check, this one also demands a non-empty file id and a positive
        // device id. Positive block and object sizes, a replica set and a positive expected
        // primary epoch are required as well, and any one of them missing or zero rejects the
        // request.
        return (!request.getFileIdBytes().isEmpty() &&
                request.getDeviceId() > 0 &&
                request.hasOnDiskFormat() &&
                request.getOnDiskFormat().getBlockSizeBytes() > 0 &&
                request.getOnDiskFormat().getObjectSizeBytes() > 0 &&
                request.hasReplicaSet() &&
                request.getExpectedPrimaryEpoch() > 0);
    }

    @Override
    protected void execute(BackupFreezeFileRequest request,
                           ReusableBuffer payload,
                           RpcContext rpc,
                           OpenFileRef file,
                           StorageDevice sd,
                           BucketedTimer localTimer,
                           Task task) {
        ReplicatedFile replicatedFile = file.getFile();
        Logging.logMessage(
                Logging.LEVEL_DEBUG,
                this,
                "backup freeze (f:%s)",
                replicatedFile.getFileId()
        );
        sd.getTruncateOperations().freezeFile(replicatedFile,
                request.getExpectedPrimaryEpoch(),
                new BackupFreezeCallback(this, rpc, file, localTimer),
                task);
    }

}
