/*
 * Handles a backup sync request by having the device's chunk store flush the file on the task's
 * execution context. BackupSyncCallback reports the outcome back to this handler, and in-flight
 * requests are counted under op=backupSync.
 */
package com.peldavik.data.replication;

import com.peldavik.data.StorageDevice;
import com.peldavik.data.capability.OpenFileRef;
import com.peldavik.data.capability.ReplicatedFile;
import com.peldavik.foundation.buffer.ReusableBuffer;
import com.peldavik.foundation.concurrent.Task;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.metrics.BucketedTimer;
import com.peldavik.proto.STORAGESERVICEREPLICATION.BackupSyncFileRequest;
import com.peldavik.rpc.RpcContext;

import java.util.Map;

public class BackupSyncHandler
  extends ReplicationOperation<BackupSyncFileRequest> {

  public BackupSyncHandler(Map timings) {
    super(timings, replicationOpsInFlight.counter("op=backupSync"));
  }

  @Override
  protected BucketedTimer createTimer() {
    // no dedicated timer for this operation
    return null;
  }

  @Override
  protected boolean validate(BackupSyncFileRequest request, ReusableBuffer payload) {
    // Requires a non-empty file id, a positive device id, a disk format with positive block and
    // object sizes, and a replica set. Unlike the freeze and commit checks, no expected primary
    // epoch is checked, and none is passed to the flush.
    return (!request.getFileIdBytes().isEmpty() &&
            request.getDeviceId() > 0 &&
            request.hasOnDiskFormat() &&
            request.getOnDiskFormat().getBlockSizeBytes() > 0 &&
            request.getOnDiskFormat().getObjectSizeBytes() > 0 &&
            request.hasReplicaSet());
  }

  @Override
  protected void execute(BackupSyncFileRequest request, ReusableBuffer payload,
                         RpcContext rpc, OpenFileRef file, StorageDevice sd,
                         BucketedTimer localTimer, Task task) {
    ReplicatedFile replicatedFile = file.getFile();
    Logging.logMessage(
            Logging.LEVEL_DEBUG,
            this,
            "backup sync (f:%s)",
            replicatedFile.getFileId()
    );
    sd.getChunkStore().flushFile(replicatedFile,
            new BackupSyncCallback(this, task, rpc, file, localTimer),
            task.getContext());
  }

}
