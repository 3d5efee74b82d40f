/*
 * Removes directory entries of non-directory inodes and records their deletion against the
 * volume's snapshot version. unlink drops one hard link, touches the inode and parent times, and
 * marks the inode deleted once no links remain. deleteFileAndUnderlay looks a child up by
 * versioned path and either unlinks it or marks it deleted at its created snapshot, and it can
 * re-link an underlay inode under the same name. updateDeletedState holds the snapshot marking and
 * logging.
 */
package com.peldavik.metadata.ops;

import com.peldavik.proto.RPC;
import com.google.protobuf.ByteString;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.Clock;
import com.peldavik.metadata.FileType;
import com.peldavik.metadata.InodeMetadata;
import com.peldavik.metadata.access.AclAccessChecker;
import com.peldavik.metadata.access.AuthContext;
import com.peldavik.metadata.volume.AccessSession;
import com.peldavik.proto.RPC.POSIXErrno;

public class FileDeleter {
  public void unlink(
      AccessSession accessSession, AuthContext context,
      ByteString fileName, InodeMetadata metadata,
      InodeMetadata parent, long currentTimeS,
      Long parcelId) throws ErrorResponseException {

    assert parent != null;
    assert fileName != null;

    // Directories are refused with EPERM; every other type continues.
    if (metadata.getFileType() == FileType.DIRECTORY) {
      throw new ErrorResponseException(
          RPC.POSIXErrno.POSIX_ERROR_EPERM, "use 'rmdir' to delete directories");
    }

    AclAccessChecker.checkRename(metadata, parent, context);

    EntryLookups.updateTimes(metadata, currentTimeS);
    accessSession.updateCtimeAndMtime(parent, currentTimeS);
    // The inode itself is persisted here only when this was its last link; otherwise the caller
    // must persist it, as deleteFileAndUnderlay does right after calling unlink.
    accessSession.removeHardLinkEntry(metadata, parent.getId(), fileName, false, parcelId);

    if (metadata.hasNoLinks()) {
      updateDeletedState(metadata, true, accessSession);
      accessSession.updateMetadata(metadata);
    }
  }

  public InodeMetadata deleteFileAndUnderlay(
      long fileId, ByteString fileName, long parcelId, InodeMetadata parentDir,
      AuthContext authContext, AccessSession accessSession)
      throws ErrorResponseException {
    InodeMetadata child = accessSession.getFileByVersionedPath(fileId, fileName, parcelId);
    AclAccessChecker.checkRename(child, parentDir, authContext);
    if (child.hasLinks()) {
      long underlayFileId = child.getUnderlayFileId();
      ByteString name = child.getFileName();
      unlink(accessSession, authContext, name, child, parentDir, Clock.currentTimeMillis() / 1000, null);
      accessSession.updateMetadata(child);
      // A positive underlay id names a second inode; it is un-deleted, logged and given a hard
      // link under the child's name before being persisted.
      if (underlayFileId > 0) {
        InodeMetadata underlay = accessSession.getFile(underlayFileId);
        underlay.clearDeletedAtSnapshotVersion();
        accessSession.logUnlinkVolumeFileAttrs(underlay);
        accessSession.addHardLinkEntry(underlay, fileId, name, underlayFileId);
        accessSession.updateMetadata(underlay);
      }
    } else {
      child.setDeletedAtCreatedSnapshot();
      accessSession.updateMetadata(child);
    }
    return child;
  }

  /**
   * Only call with a file that has no links!
   */
  public static void updateDeletedState(InodeMetadata metadata, boolean isDeleted,
      AccessSession accessSession) {
    assert metadata.hasNoLinks() : metadata;
    if (isDeleted) {
      metadata.setDeletedAtSnapshotVersion(accessSession.getCurrentSnapshotVersion());
    } else {
      assert metadata.getDeletedAtSnapshotVersion() == 0 : metadata;
    }
    // Only regular files log an unlink; the special types listed below need nothing more, and any
    // other type, such as a directory, trips the assertion and otherwise falls through silently.
    switch (metadata.getFileType()) {
    case FILE:
      accessSession.logUnlinkVolumeFile(metadata);
      break;
    default:
      assert false;
      break;
    case SYMLINK:
    case FIFO_FILE:
    case SOCKET_FILE:
    case CHARACTER_DEVICE:
    case BLOCK_DEVICE:
      break;
    }
  }
}
