/*
 * Applies a truncate shrink on a backup. After validation, the device's lock operations shrink the
 * file using the request's truncate log, optional EC options and expected primary epoch, and
 * BackupTruncateShrinkCallback reports the result to this handler's complete or fail.
 */
package com.peldavik.data.replication;

import com.peldavik.data.StorageDevice;
import com.peldavik.data.capability.OpenFileRef;
import com.peldavik.data.capability.ReplicatedFile;
import com.peldavik.data.replication4.EcCommitOptions;
import com.peldavik.foundation.buffer.ReusableBuffer;
import com.peldavik.foundation.concurrent.Task;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.metrics.BucketedTimer;
import com.peldavik.proto.STORAGESERVICEREPLICATION.BackupTruncateShrinkRequest;
import com.peldavik.rpc.RpcContext;

import java.util.Map;

public class BackupTruncateShrinkHandler
  extends ReplicationOperation<BackupTruncateShrinkRequest> {

  public BackupTruncateShrinkHandler(Map timings) {
    super(timings, replicationOpsInFlight.counter("op=backupTruncateShrink"));
  }

  @Override
  protected BucketedTimer createTimer() {
    // no dedicated timer for this operation
    return null;
  }

  @Override
  protected boolean validate(BackupTruncateShrinkRequest request, ReusableBuffer payload) {
    // The truncate log must hold at least one entry; execute reads its last entry for the debug
    // message, which would fail on an empty list.
    return (request.hasOnDiskFormat() &&
            request.getOnDiskFormat().getBlockSizeBytes() > 0 &&
            request.getOnDiskFormat().getObjectSizeBytes() > 0 &&
            request.hasReplicaSet() &&
            !request.getTruncateLogList().isEmpty() &&
            request.getExpectedPrimaryEpoch() > 0);
  }

  @Override
  protected void execute(BackupTruncateShrinkRequest request, ReusableBuffer payload,
                         RpcContext rpc, OpenFileRef file, StorageDevice sd,
                         BucketedTimer localTimer, Task task) {
    ReplicatedFile replicatedFile = file.getFile();
    // Logs the version of the final truncate log entry; with three entries this is the one at
    // index 2.
    Logging.logMessage(Logging.LEVEL_DEBUG, this, "backupTruncate (f:%s tl:%d)",
       replicatedFile.getFileId(), request.getTruncateLog(request.getTruncateLogCount() - 1).getVersion());
    // EC options are built only when the request has them; otherwise null is passed.
    sd.getLockOperations().truncateShrink(replicatedFile,
        request.getTruncateLogList(),
        request.hasTruncateEcOptions() ? new EcCommitOptions(request.getTruncateEcOptions()) : null,
        request.getExpectedPrimaryEpoch(),
        new BackupTruncateShrinkCallback(this, rpc, file, localTimer),
        task);
  }
}
