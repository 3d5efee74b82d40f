/*
 * Serves backup write requests on a replica. A request is first checked, then sent either to a
 * combined write-and-truncate when it carries a piggybacked truncate, or to a plain object write.
 * validate and execute override base hooks that receive the untyped message; both cast it to
 * BackupWriteRequest and delegate. Completion is asynchronous: the storage device reports to a
 * BackupWriteTruncateCallback or a BackupWriteCallback, which call this handler's complete or
 * fail.
 */
package com.peldavik.data.replication;

import com.peldavik.proto.STORAGESERVICEREPLICATION;
import com.google.protobuf.Message;
import com.peldavik.data.StorageDevice;
import com.peldavik.data.replication4.EcCommitOptions;
import com.peldavik.data.capability.OpenFileRef;
import com.peldavik.data.capability.ReplicatedFile;
import com.peldavik.data.metadata.ObjectWrite;
import com.peldavik.foundation.concurrent.Task;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.buffer.ReusableBuffer;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.metrics.BucketedTimer;
import com.peldavik.proto.STORAGESERVICEREPLICATION.BackupWriteRequest;
import com.peldavik.proto.STORAGESERVICEREPLICATION.BackupWriteRequest.TruncateParameter;
import com.peldavik.rpc.RpcContext;

import java.util.Map;

public class BackupWriteHandler extends ReplicationOperation {
  public BackupWriteHandler(Map requestParsers) {
    super(requestParsers, replicationOpsInFlight.counter("op=backupWrite"));
  }

  /**
   * A request needs an on-disk format with positive block and object sizes, a replica set and a
   * positive expected primary epoch. Data may be absent only when blocks are being deallocated.
   * When the truncate log tail version is non-zero, a piggybacked truncate must list at least one
   * log entry. For example, tail version 5 with a truncate and an empty log is rejected, while
   * tail version 0 accepts any truncate.
   */
  protected boolean isValidRequest(STORAGESERVICEREPLICATION.BackupWriteRequest request, ReusableBuffer buffer) {
    return request.hasOnDiskFormat()
        && request.getOnDiskFormat().getBlockSizeBytes() > 0
        && request.getOnDiskFormat().getObjectSizeBytes() > 0
        && request.hasReplicaSet()
        && (buffer != null || request.getDeallocateBlocks())
        && (request.getTruncateLogTailVersion() == 0 || !request.hasPiggyBackedTruncate()
            || !request.getPiggyBackedTruncate().getTruncateLogList().isEmpty())
        && request.getExpectedPrimaryEpoch() > 0;
  }

  @Override
  protected BucketedTimer createTimer() {
    // No latency timer is created for backup writes, unlike the replica-status and
    // initialize-backup handlers, which return a started timer.
    return null;
  }

  @Override
  protected void execute(Message request, ReusableBuffer buffer, RpcContext requestContext, OpenFileRef fileReference,
      StorageDevice storageDevice, BucketedTimer stats, Task calledFromNetworkQueue) throws ErrorResponseException {
    doBackupWrite((STORAGESERVICEREPLICATION.BackupWriteRequest) request, buffer, requestContext, fileReference, storageDevice,
        stats, calledFromNetworkQueue);
  }

  @Override
  protected boolean validate(Message request, ReusableBuffer buffer) {
    return isValidRequest((STORAGESERVICEREPLICATION.BackupWriteRequest) request, buffer);
  }

  protected void doBackupWrite(STORAGESERVICEREPLICATION.BackupWriteRequest request, ReusableBuffer buffer, RpcContext requestContext,
      OpenFileRef fileReference, StorageDevice storageDevice, BucketedTimer stats, Task calledFromNetworkQueue)
      throws ErrorResponseException {
    ReplicatedFile file = fileReference.getFile();
    // The write bundles the object number, per-block metadata, the file's lock manager and the
    // data buffer; the same buffer is also passed on its own to both storage calls below.
    final ObjectWrite write = new ObjectWrite(request.getObjectNumber(), request.getBlockMetadataList(), file.getLockManager(), buffer);
    // With a piggybacked truncate, the write and the truncate go to lock operations as a single
    // call, and the new size, truncate epoch and log come from the TruncateParameter.
    if (request.hasPiggyBackedTruncate()) {
      Logging.logMessage(Logging.LEVEL_DEBUG, this, "backup write and truncate (f:%s)", file.getFileId());
      final STORAGESERVICEREPLICATION.BackupWriteRequest.TruncateParameter truncate = request.getPiggyBackedTruncate();
      // EC options are optional: when the request has none, null is passed rather than an
      // EcCommitOptions built from defaults.
      storageDevice.getLockOperations().backupWriteAndTruncate(file, request.getExpectedObjectVersion(),
          truncate.getNewFileSize(), truncate.getTruncateEpoch(), truncate.getTruncateLogList(), write, buffer,
          request.hasEcOptions() ? new EcCommitOptions(request.getEcOptions()) : null,
          request.getExpectedPrimaryEpoch(), new BackupWriteTruncateCallback(this, requestContext, fileReference, stats),
          calledFromNetworkQueue);
    } else {
      Logging.logMessage(Logging.LEVEL_DEBUG, this, "backup write (f:%s)", file.getFileId());
           // The plain path passes the sync, direct, deallocate and overwrite-only-padding flags
           // straight from the request.
           storageDevice
          .getObjectOperations()
          .backupWrite(
              file,
              write,
              request.getExpectedObjectVersion(),
              request.getTruncateLogTailVersion(),
              request.hasCurrentTruncateVersion() ? request.getCurrentTruncateVersion() : -1,
              request.getSyncWrite(),
              request.getDirectWrite(),
              request.getDeallocateBlocks(),
              request.getOverwriteOnlyPaddingBlocks(),
              buffer,
              request.hasEcOptions() ? new EcCommitOptions(request.getEcOptions()) : null,
              request.getExpectedPrimaryEpoch(),
              new BackupWriteCallback(this, requestContext, fileReference, stats),
              calledFromNetworkQueue);
    }
  }
}
