/*
 * Creates symlinks, sockets, FIFOs and block or character device inodes in a parent directory
 * within an access session. createSymlink fixes the type bits to the symlink type and forwards to
 * createSpecialFile. That method checks access on the parent, short-circuits retried requests,
 * builds the inode for the requested type and gives it a special storage layout. It then stamps
 * the snapshot version and request id, writes the entry and touches the parent's times. The
 * returned Stat is computed for the caller's auth context.
 */
package com.peldavik.metadata.ops;

import com.peldavik.proto.GlobalTypes;
import com.peldavik.proto.MRCLOWLEVEL;
import com.peldavik.proto.Metrics;
import com.peldavik.proto.RPC;
import com.google.protobuf.ByteString;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.Clock;
import com.peldavik.metadata.FileType;
import com.peldavik.metadata.InodeMetadata;
import com.peldavik.metadata.access.AclAccessChecker;
import com.peldavik.metadata.access.AuthContext;
import com.peldavik.metadata.layout.FileLayoutFactory;
import com.peldavik.metadata.volume.AccessSession;
import com.peldavik.metrics.Counter3;
import com.peldavik.proto.GlobalTypes.SYSTEM_V_FCNTL;
import com.peldavik.proto.MRCLOWLEVEL.Stat;
import com.peldavik.proto.Metrics.MetricDescription.Unit;
import com.peldavik.proto.RPC.ErrorType;
import com.peldavik.rpc.ErrorResponses;
import com.peldavik.util.ByteStrings;

public class SpecialFileCreator {

  /**
   * Counts creates that find an entry already made by the same request and return it instead of
   * making a new inode.
   */
  private static final Counter3 idempotentRetryCounter = new Counter3(
      "/metadata/idempotent_special_file",
      Metrics.MetricDescription.Unit.NO_UNIT,
      "Number of idempotent special file creation retries");

  private final FileLayoutFactory placementManager;

  public SpecialFileCreator(FileLayoutFactory placementManager) {
    this.placementManager = placementManager;
  }

  public MRCLOWLEVEL.Stat createSymlink(
      AccessSession accessSession, AuthContext context,
      ByteString targetPath, InodeMetadata parent, ByteString fileName,
      long parcelId, long requestId) throws ErrorResponseException {
    // Mode bits and rdev are zero because the symlink branch builds the inode without a mode and
    // rejects a non-zero rdev.
    return createSpecialFile(
        accessSession, context, parent, fileName, parcelId, requestId,
        GlobalTypes.SYSTEM_V_FCNTL.SYSTEM_V_FCNTL_H_S_IFLNK.getNumber(), 0 /* mode bits */, targetPath,
        0 /* rdev */);
  }

  public MRCLOWLEVEL.Stat createSpecialFile(
      AccessSession accessSession, AuthContext context,
      InodeMetadata parent, ByteString fileName, long parcelId,
      long requestId, int fileTypeBits, int modeBits,
      ByteString symlinkTask, long rdev)
      throws ErrorResponseException {
    assert parent != null;
    assert fileName != null;

    AclAccessChecker.checkAccess(parent, context, 2);

    long currentVersion = accessSession.getCurrentSnapshotVersion();
    // The lookup takes the request id, so a non-null result is treated as a retry of this same
    // call: the existing inode's Stat is returned and nothing is written.
    InodeMetadata existingFile = EntryLookups.getExclusiveEntry(
        accessSession, parent.getId(), fileName, currentVersion, requestId);
    if (existingFile != null) {
        idempotentRetryCounter.increment();
        return AclAccessChecker.getStat(existingFile, context);
    }

    long currentTimeS = Clock.currentTimeSeconds();
    long fileId = accessSession.createInodeId();
    assert fileId > 1 : "invalid file ID: " + fileId;
    FileType fileType = InodeMetadata.fileTypeOf(fileTypeBits);
    // The mode is computed without a parent and is used only for sockets, FIFOs and devices; the
    // symlink branch ignores it.
    int mode = AclAccessChecker.computeModeBits(
        /* parent= */ null, accessSession.getCreateMode(fileTypeBits), modeBits);
    InodeMetadata metadata;
    switch (fileType) {
    case SYMLINK:
      // Symlinks need a non-empty target (passed as symlinkTask) and rdev 0; sockets and FIFOs
      // also need rdev 0, while device types keep the given rdev.
      ErrorResponses.checkArgument(!ByteStrings.isNullOrEmpty(symlinkTask), "Symlink needs target path");
      ErrorResponses.checkArgument(rdev == 0, "Unexpected rdev");
      metadata = InodeMetadata.newSymlink(
          accessSession.getTenantId(), accessSession.getVolumeUuidBytes(),
          parent.getId(), fileName, fileId, currentTimeS,
          context.getUsername(), context.getPrimaryGroup(), symlinkTask);
      break;

    case SOCKET_FILE:
    case FIFO_FILE:
      ErrorResponses.checkArgument(rdev == 0, "Unexpected rdev");
      metadata = InodeMetadata.newSpecialFile(
          accessSession.getTenantId(), accessSession.getVolumeUuidBytes(),
          parent.getId(), fileName, fileId, currentTimeS,
          context.getUsername(), context.getPrimaryGroup(), mode);
      break;

    case BLOCK_DEVICE:
    case CHARACTER_DEVICE:
      metadata = InodeMetadata.newSpecialFileWithRdev(
          accessSession.getTenantId(), accessSession.getVolumeUuidBytes(),
          parent.getId(), fileName, fileId, currentTimeS,
          context.getUsername(), context.getPrimaryGroup(), mode, rdev);
      break;

    // Any type not listed above is rejected as an invalid argument.
    default:
      throw new ErrorResponseException(
          RPC.ErrorType.INVALID_ARGUMENTS, "%s is not a special file type", fileType);
    }
    // The layout is set before the create is logged, and the created-at snapshot version and
    // request id are stamped before updateFileMetadata writes the entry, so the stored inode
    // carries all of them.
    metadata.setStorageLayout(placementManager.createSpecialLayout(
        accessSession.getStore(), metadata).build());
    accessSession.logCreateSpecialFile(metadata);
    metadata.setCreatedAtSnapshotVersion(accessSession.getCurrentSnapshotVersion());
    metadata.setCreatedByRpcRequestId(requestId);
    accessSession.updateFileMetadata(metadata, null, parent.getId(), fileName);
    accessSession.updateCtimeAndMtime(parent, currentTimeS);
    return AclAccessChecker.getStat(metadata, context);
  }
}
