/*
 * Serves the backup EC commit request, with in-flight requests counted under op=backupEcCommit and
 * no timer of its own. The request is checked first. The device's read operations then commit the
 * file, and BackupEcCommitCallback routes the result back to this handler's complete or fail.
 */
package com.peldavik.data.replication;

import com.peldavik.data.StorageDevice;
import com.peldavik.data.capability.OpenFileRef;
import com.peldavik.data.capability.ReplicatedFile;
import com.peldavik.foundation.buffer.ReusableBuffer;
import com.peldavik.foundation.concurrent.Task;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.metrics.BucketedTimer;
import com.peldavik.proto.STORAGESERVICEREPLICATION.BackupECCommitRequest;
import com.peldavik.rpc.RpcContext;

import java.util.Map;

public class BackupEcCommitHandler
    extends ReplicationOperation<BackupECCommitRequest> {

    public BackupEcCommitHandler(Map timings) {
        super(timings, replicationOpsInFlight.counter("op=backupEcCommit"));
    }

    @Override
    protected BucketedTimer createTimer() {
        // no dedicated timer for this operation
        return null;
    }

    @Override
    protected boolean validate(BackupECCommitRequest request, ReusableBuffer payload) {
        // A request passes only with a disk format whose block and object sizes are both positive,
        // a replica set, a positive expected primary epoch, and either a positive commit id or the
        // repair-overwrite flag. For example, commit id 0 is accepted only when repair overwrite
        // is set.
        return (request.hasOnDiskFormat() &&
                request.getOnDiskFormat().getBlockSizeBytes() > 0 &&
                request.getOnDiskFormat().getObjectSizeBytes() > 0 &&
                request.hasReplicaSet() &&
                (request.getCommitId() > 0 || request.getRepairOverwrite()) &&
                request.getExpectedPrimaryEpoch() > 0);
    }

    @Override
    protected void execute(BackupECCommitRequest request, ReusableBuffer payload, RpcContext rpc, OpenFileRef file,
                           StorageDevice sd, BucketedTimer localTimer, Task task) {
        ReplicatedFile replicatedFile = file.getFile();
        Logging.logMessage(Logging.LEVEL_DEBUG, this, "backupECCommit (f:%s)", replicatedFile.getFileId());
        sd.getReadOperations().commitEc(replicatedFile,
                request.getCommitId(),
                request.getRepairOverwrite(),
                request.getAllObjectsRestored(),
                request.getExpectedPrimaryEpoch(),
                new BackupEcCommitCallback(this, rpc, file, localTimer),
                task);
    }
}
