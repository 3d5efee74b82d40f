/*
 * Removes a directory from a volume session. rmdir checks the type, rename permission and
 * emptiness before unlinking, then releases the inode and touches the parent's times.
 * removeDirectoryEntry repeats only the emptiness check, the unlink and the release. Emptiness is
 * judged at the session's current snapshot version.
 */
package com.peldavik.metadata.ops;

import com.peldavik.proto.RPC;
import com.google.protobuf.ByteString;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.metadata.InodeMetadata;
import com.peldavik.metadata.FileType;
import com.peldavik.metadata.access.AclAccessChecker;
import com.peldavik.metadata.access.AuthContext;
import com.peldavik.metadata.volume.AccessSession;
import com.peldavik.metadata.volume.EntryCursor;
import com.peldavik.proto.RPC.POSIXErrno;
import com.peldavik.rpc.ErrorResponses;

import lombok.SneakyThrows;

public class RmdirOperation {
  public void rmdir(AccessSession session, AuthContext auth, ByteString name,
      InodeMetadata dir, InodeMetadata parent, long newParentId, Long rpcRequestId)
      throws ErrorResponseException {
    assert dir != null;
    assert parent != null;
    assert name != null;

    if (dir.getFileType() != FileType.DIRECTORY) {
      throw new ErrorResponseException(ErrorResponses.errnoError(RPC.POSIXErrno.POSIX_ERROR_ENOTDIR,
          "use 'unlink' to remove file or symbolic link"));
    }
    AclAccessChecker.checkRename(dir, parent, auth);

    long dirId = dir.getId();
    checkDirectoryEmpty(session, dirId, name);
    // Removing the snapshots directory itself also resets the session's directory tree.
    if (dirId == session.getSnapshotsDirectoryId()) {
      session.resetDirTree();
    }

    session.removeHardLinkEntry(dir, parent.getId(), name, true, rpcRequestId);
    releaseInode(dir, session);
    session.updateCtimeAndMtime(parent, newParentId);
  }

  public static void removeDirectoryEntry(
      AccessSession session, long parentDirId, ByteString name,
      InodeMetadata dir, Long rpcRequestId) {
    checkDirectoryEmpty(session, dir.getId(), name);
    session.removeHardLinkEntry(dir, parentDirId, name, true, rpcRequestId);
    releaseInode(dir, session);
  }

  /**
   * Only one entry is needed: with no bounds and the current snapshot version, any visible entry
   * makes the directory non-empty, and ENOTEMPTY is raised after the cursor is closed.
   * SneakyThrows lets that checked exception leave undeclared.
   */
  @SneakyThrows
  public static void checkDirectoryEmpty(
      AccessSession isolatedViewedSession,
      long dirId,
      ByteString name) {
    boolean hasEntries;
    try (EntryCursor it =
             isolatedViewedSession.getDirectoryEntry(
                 dirId,
                 null,
                 null,
                 Integer.MAX_VALUE,
                 isolatedViewedSession.getCurrentSnapshotVersion())) {
      hasEntries = it.hasNext();
    }

    if (hasEntries) {
      throw new ErrorResponseException(RPC.POSIXErrno.POSIX_ERROR_ENOTEMPTY,
          "Directory '%s' is not empty", name.toStringUtf8());
    }
  }

  public static void releaseInode(InodeMetadata dirInode, AccessSession session) {
    // An inode visible at the current snapshot version is kept and only its snapshot range is
    // updated; otherwise it is deleted. Both paths log the directory attributes.
    long recoveryCount = session.getCurrentSnapshotVersion();
    if (session.isVisibleAtVersion(dirInode.getCreatedAtSnapshotVersion(), recoveryCount)) {
      session.updateSnapshotRange(dirInode.getId(), recoveryCount);
    } else {
      session.deleteMetadata(dirInode);
    }
    session.logCreateDirectoryAttrs(dirInode);
  }
}
