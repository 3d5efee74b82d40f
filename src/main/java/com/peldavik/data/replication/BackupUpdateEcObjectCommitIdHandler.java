/*
 * Updates an EC object's commit id on a backup. It checks the request and then calls the device's
 * read operations with the object number, the expected object and truncate log tail versions, the
 * new version and commit id, and the expected primary epoch. BackupUpdateEcObjectCommitIdCallback
 * turns the outcome into the reply.
 */
package com.peldavik.data.replication;

import com.peldavik.data.StorageDevice;
import com.peldavik.data.capability.OpenFileRef;
import com.peldavik.data.capability.ReplicatedFile;
import com.peldavik.foundation.buffer.ReusableBuffer;
import com.peldavik.foundation.concurrent.Task;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.metrics.BucketedTimer;
import com.peldavik.proto.STORAGESERVICEREPLICATION.BackupUpdateEcObjectCommitIdRequest;
import com.peldavik.rpc.RpcContext;

import java.util.Map;

public class BackupUpdateEcObjectCommitIdHandler
    extends ReplicationOperation<BackupUpdateEcObjectCommitIdRequest> {

    public BackupUpdateEcObjectCommitIdHandler(Map timings) {
        super(timings, replicationOpsInFlight.counter("op=backupUpdateEcObjectCommitId"));
    }

    @Override
    protected BucketedTimer createTimer() {
        // no dedicated timer for this operation
        return null;
    }

    @Override
    protected boolean validate(BackupUpdateEcObjectCommitIdRequest request,
                               ReusableBuffer payload) {
        // The new object version must be strictly above the expected one, so expected 4 with new 5
        // passes while 5 with 5 is rejected. Object number 0 is allowed, but the versions, the new
        // commit id and the expected primary epoch must all be positive. The expected truncate log
        // tail version is not checked.
        return (request.hasOnDiskFormat() &&
                request.getOnDiskFormat().getBlockSizeBytes() > 0 &&
                request.getOnDiskFormat().getObjectSizeBytes() > 0 &&
                request.hasReplicaSet() &&
                request.getObjectNumber() >= 0 &&
                request.getExpectedObjectVersion() > 0 &&
                request.getNewObjectVersion() > 0 &&
                request.getNewObjectVersion() > request.getExpectedObjectVersion() &&
                request.getNewObjectCommitId() > 0 &&
                request.getExpectedPrimaryEpoch() > 0);
    }

    @Override
    protected void execute(BackupUpdateEcObjectCommitIdRequest request,
                           ReusableBuffer payload,
                           RpcContext rpc,
                           OpenFileRef file,
                           StorageDevice sd,
                           BucketedTimer localTimer,
                           Task task) {
        ReplicatedFile replicatedFile = file.getFile();
        // The debug check skips the logging call entirely when debug logging is off.
        if (Logging.isDebug()) {
            Logging.logMessage(Logging.LEVEL_DEBUG, this, "backupUpdateEcObjectCommitId (f:%s)",
                replicatedFile.getFileId());
        }
        sd.getReadOperations().backupUpdateEcObjectCommitId(replicatedFile,
            request.getObjectNumber(),
            request.getExpectedObjectVersion(),
            request.getExpectedTruncateLogTailVersion(),
            request.getNewObjectVersion(),
            request.getNewObjectCommitId(),
            request.getExpectedPrimaryEpoch(),
            new BackupUpdateEcObjectCommitIdCallback(this, rpc, file, localTimer),
            task);
    }
}
