/*
 * Implements POSIX-style rename of a directory entry within a volume's metadata session. The full
 * rename validates both parents and the caller's access, then looks up any entry already at the
 * target name in the session's current snapshot version. It then branches on the source and target
 * kinds (directory, file or special file, or absent): it rejects mismatched kinds and moves into
 * the source's own subtree, removes and releases or marks deleted a replaced target, and finally
 * relinks the source through moveEntry. When dirtyManifold is set, the parents' ctime and mtime
 * get the same timestamp as the moved entry. The short overload turns off noreplace, timestamp
 * verification and hard-link redirection.
 */
package com.peldavik.metadata.ops;

import static com.peldavik.proto.RPC.POSIXErrno.POSIX_ERROR_EEXIST;
import static com.peldavik.proto.RPC.POSIXErrno.POSIX_ERROR_EINVAL;
import static com.peldavik.proto.RPC.POSIXErrno.POSIX_ERROR_EISDIR;
import static com.peldavik.proto.RPC.POSIXErrno.POSIX_ERROR_ENOTDIR;
import static com.peldavik.proto.RPC.POSIXErrno.POSIX_ERROR_ENOTEMPTY;

import com.google.protobuf.ByteString;
import com.peldavik.foundation.Clock;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.metadata.FileType;
import com.peldavik.metadata.InodeMetadata;
import com.peldavik.metadata.access.AclAccessChecker;
import com.peldavik.metadata.access.AuthContext;
import com.peldavik.metadata.volume.AccessSession;
import com.peldavik.proto.MRCLOWLEVEL;
import lombok.SneakyThrows;

/**
 * Logic for Rename operations.
 */
public class Renamer {

  public LookupResult rename(AccessSession currentSession, AuthContext authCtx,
      InodeMetadata file, InodeMetadata curParent, ByteString curFileName,
      InodeMetadata newParent, ByteString newName, long myVersion, boolean dirtyManifold,
      boolean fromUnderlay) {
    return this.rename(currentSession, authCtx, file, curParent, curFileName, newParent, newName,
        false,  // noreplace
        false, 0, 0, myVersion, dirtyManifold, false, fromUnderlay);
  }

  /**
   * Renames file from curParent/curFileName to newParent/newName, replacing an existing target
   * entry where allowed.
   *
   * @param replaceHardLinks if true, the hard links of the replaced target are redirected to file
   * @param fromUnderlay if true, access checks are skipped and a file without underlay may be
   *                     linked to the replaced target
   * @return information about the replaced entry, or null if there was nothing to rename
   */
  @SneakyThrows
  public LookupResult rename(AccessSession currentSession, AuthContext authCtx,
      InodeMetadata file, InodeMetadata curParent, ByteString curFileName,
      InodeMetadata newParent, ByteString newName,
      boolean noreplace,
      boolean verifyTimeStamps, long expectedCtimeS, long expectedMtimeS,
      long myVersion,
      boolean dirtyManifold,
      boolean replaceHardLinks,
      boolean fromUnderlay) {
    assert file != null;
    assert curFileName != null;
    assert newName != null;

    // Snapshot version at which the target name is looked up below.
    long currentRecoveryCount = currentSession.getCurrentSnapshotVersion();

    if (newParent == null) {
      throw new ErrorResponseException(POSIX_ERROR_EINVAL,
          "target parent directory does not exist");
    }
    // Both parent checks come before the no-op test, so a null curParent never reaches equals.
    if (curParent == null) {
      throw new ErrorResponseException(POSIX_ERROR_EINVAL, "cannot rename volume root");
    }

    // Returns before any access check, so renaming an entry onto its own name succeeds even for a
    // caller without rename rights.
    if (curParent.equals(newParent) && curFileName.equals(newName)) {
      // Renaming an entry to its own name is a no-op.
      return null;
    }

    // Underlay-driven renames skip the caller's rename check on the source, but the access check
    // on the new parent that follows still applies.
    if (!fromUnderlay) {
      AclAccessChecker.checkRename(file, curParent, authCtx);
    }

    if (newParent.getFileType() != FileType.DIRECTORY) {
      throw new ErrorResponseException(POSIX_ERROR_ENOTDIR, "new parent %s is not a directory",
          newParent.getId());
    }
    AclAccessChecker.checkAccess(newParent, authCtx, 2);

    // Moving into the snapshots directory also requires the snapshot area to be writable.
    if (newParent.getId() == currentSession.getSnapshotsDirectoryId()) {
      AclAccessChecker.checkSnapshotWritable(2);
    }

    // target stays null when newParent has no entry named newName at currentRecoveryCount, so
    // everything below must tolerate a null target.
    InodeMetadata target = currentSession.getChildFile(
        newParent.getId(), newName, currentRecoveryCount, null);
    FileTypeHolder fileType = new FileTypeHolder(file);
    FileTypeHolder targetFileType = new FileTypeHolder(target);

    if (target != null) {
      // The target name already refers to the same inode, so nothing changes and no timestamps
      // move.
      if (target.getId() == file.getId()) {
        // Nothing to do, new file name is already existing file
        return null;
      } else {
        if (noreplace) {
          throw new ErrorResponseException(POSIX_ERROR_EEXIST,
              "%s already exists.", newName.toStringUtf8());
        }
        // When requested, the target's timestamps are checked against the caller's expected ctime
        // and mtime before anything is changed.
        if (verifyTimeStamps) {
          target.verifyTimestamps(expectedCtimeS, expectedMtimeS);
        }
      }
    }

    long nowS = Clock.currentTimeSeconds();

    boolean isSpecialFileOrEmptyDir = false;

    // Ctime given to the moved entry: with dirtyManifold it is nowS, otherwise the file keeps its
    // ctime, e.g. a file with ctime 1000 renamed at nowS 2000 keeps 1000.
    long nopCTimeS = dirtyManifold ? nowS : file.getCtimeS();

    switch (fileType.fileType) {
      case DIRECTORY:
        switch (targetFileType.fileType) {
          case DOES_NOT_EXIST:
            // isSubdirectoryOf starts from the parent of its first argument, so moving a directory
            // directly into itself needs the explicit id comparison.
            if (newParent.getId() == file.getId()
                || isSubdirectoryOf(currentSession, newParent, file)) {
              throw new ErrorResponseException(POSIX_ERROR_EINVAL,
                  "cannot move '%s' to one of its own subdirectories",
                  curFileName.toStringUtf8());
            }
            moveEntry(currentSession, curParent.getId(), curFileName,
                file, newParent.getId(), newName, nopCTimeS, myVersion);
            break;

          case DIRECTORY:
            // A target directory inside the source's subtree is rejected the same way as a move
            // into that subtree.
            if (isSubdirectoryOf(currentSession, target, file)) {
              throw new ErrorResponseException(POSIX_ERROR_EINVAL,
                  "cannot move '%s' to one of its own subdirectories",
                  curFileName.toStringUtf8());
            }

            AclAccessChecker.checkAccess(target, authCtx, 2);

            // The target must have no entries at all; the message notes that entries may remain in
            // earlier snapshots.
            boolean isEmpty = !currentSession.hasDirectoryEntries(target.getId());

            if (!isEmpty) {
              throw new ErrorResponseException(POSIX_ERROR_ENOTEMPTY,
                  "target directory '%s' is not empty (maybe in previous snapshots)",
                  newName.toStringUtf8());
            }

            // The target's entry is removed and its inode released before the source takes over
            // newName, so the name is free when moveEntry relinks it.
            currentSession.removeHardLinkEntry(target, newParent.getId(), newName, true, null);

            RmdirOperation.releaseInode(target, currentSession);

            moveEntry(currentSession, curParent.getId(), curFileName,
                file, newParent.getId(), newName, nopCTimeS, myVersion);
            break;

          case FILE_OR_SPECIAL_FILE:
            throw new ErrorResponseException(POSIX_ERROR_ENOTDIR,
                "cannot rename directory '%s' to file '%s'",
                curFileName.toStringUtf8(), newName.toStringUtf8());
        }
        break;

      default: {
        assert fileType.fileType == com.peldavik.metadata.ops.FileType.FILE_OR_SPECIAL_FILE;
        // Runs for every non-directory source before the target is examined, so it also happens
        // when the rename then fails with EISDIR.
        file.unmarkTmpFileOrDirectory();

        switch (targetFileType.fileType) {
          case DOES_NOT_EXIST:
            moveEntry(currentSession, curParent.getId(), curFileName,
                file, newParent.getId(), newName, nopCTimeS, myVersion);
            break;
          case DIRECTORY:
            throw new ErrorResponseException(POSIX_ERROR_EISDIR,
                "cannot rename file '%s' to directory '%s'",
                curFileName.toStringUtf8(), newName.toStringUtf8());

          case FILE_OR_SPECIAL_FILE:
            // Replace target
            if (!fromUnderlay) {
              // Replacing a file also needs rename rights on the target within the new parent,
              // unless the rename is driven by the underlay.
              AclAccessChecker.checkRename(target, newParent, authCtx);
            }

            if (replaceHardLinks) {
              // Redirect mode expects target to be a regular file and the source to have exactly
              // one link; afterwards the target must have no links left.
              assert target.getFileType() == FileType.FILE;
              assert file.getPosixAttrs().getNlinks() == 1 : file;
              // Redirect the target's hard links to the source file.
              for (MRCLOWLEVEL.HardLink hardLink : target.getHardLinks()) {
                currentSession.removeHardLinkEntry(
                    target, hardLink.getParentId(), hardLink.getFileName(),
                    false, myVersion);
                currentSession.addHardLinkEntry(
                    file, hardLink.getParentId(), hardLink.getFileName(),
                    myVersion);
              }
              assert target.getPosixAttrs().getNlinks() == 0
                 && target.hasNoLinks() : target;

              // Target is marked deleted and reported as released; clearing dirtyManifold skips
              // the parent timestamp step at the end.
              FileDeleter.updateDeletedState(target, true, currentSession);
              isSpecialFileOrEmptyDir = true;
              // Parent times are not updated in this case.
              dirtyManifold = false;

              // Instead of moving, the source's original name is dropped because the source now
              // owns every name the target had; the break skips moveEntry.
              currentSession.removeHardLinkEntry(
                  file, file.getParentId(), file.getFileName(), false, null);
              currentSession.updateMetadata(target);
              break;
            } else {
              // Only the entry at newParent/newName is removed, so other hard links of the target
              // keep it in place.
              currentSession.removeHardLinkEntry(target, newParent.getId(), newName, true, null);

              EntryLookups.updateTimes(target, nopCTimeS);

              boolean deletedState = true;
              boolean convertToHardlink = false;
              if (file.getFileType() == FileType.FILE) {
                // A file without underlay gets linked to the replaced target instead of
                // the target being deleted.
                if (fromUnderlay) {
                  // An underlay file id of 0 means the source has none; only then is it linked to
                  // the target, kept undeleted and moved to the file-id index.
                  long fileIdDstUnderlay = file.getUnderlayFileId();
                  boolean fileHasDstUnderlayFileId = fileIdDstUnderlay != 0;
                  if (!fileHasDstUnderlayFileId) {
                    file.linkUnderlay(target);
                    convertToHardlink = true;
                    deletedState = false;
                    file.moveToFileIdIndex();
                  }
                }
              }
              // The target is marked deleted only when its last link is gone, and
              // isSpecialFileOrEmptyDir is set only when it was not converted into an underlay
              // link.
              if (target.hasNoLinks()) {
                assert target.getFileType() == FileType.FILE
                    || target.isSpecialFile() : target;
                FileDeleter.updateDeletedState(target, deletedState, currentSession);
                if (!convertToHardlink) {
                  isSpecialFileOrEmptyDir = true;
                }
              }
              currentSession.updateMetadata(target);
            }

            moveEntry(currentSession, curParent.getId(), curFileName,
                file, newParent.getId(), newName, nopCTimeS, myVersion);

            break;
        }
        break;
      }
    }

    if (dirtyManifold) {
      currentSession.updateCtimeAndMtime(curParent, nowS);
      // newParent is updated separately only when it differs, so a rename within one directory
      // touches that directory once.
      if (curParent.getId() != newParent.getId()) {
        currentSession.updateCtimeAndMtime(newParent, nowS);
      }
    }

    // target is null here when no entry was replaced.
    return new LookupResult(isSpecialFileOrEmptyDir, target);
  }

  /**
   * Walks parent ids upward from dirToCheck's parent and returns true once rootDir's id is
   * reached; e.g. with source id 5 and newParent 9 whose parent is 7 and grandparent 5, the walk
   * sees 7, then 5, and returns true.
   */
  private static boolean isSubdirectoryOf(AccessSession session, InodeMetadata dirToCheck,
      InodeMetadata rootDir) throws ErrorResponseException {

    assert dirToCheck.getFileType() == FileType.DIRECTORY;
    assert rootDir.getFileType() == FileType.DIRECTORY;

    // Follow tree up
    long parentId = dirToCheck.getId();

    do {
      // Each step moves one level up, using the id returned by getParentId as the parent; 0
      // ends the walk.
      parentId = session.getParentId(parentId);
      // We have arrived root of tree without descendant
      if (parentId == 0) {
        return false;
      }
    } while (parentId != rootDir.getId());
    return true;
  }

  /**
   * Sets the ctime of the entry and moves it to its new parent and name.
   */
  private static void moveEntry(AccessSession currentSession, long reservedParentID,
      ByteString reservedFileName, InodeMetadata fileMetadata,
      long newParentID, ByteString newName, long fileCTimeS, long myVersion) {
    // The ctime is set first, so replaceHardLinkEntry receives metadata that already carries it.
    fileMetadata.setCtimeS(fileCTimeS);
    // Update MetadataStore
    currentSession.replaceHardLinkEntry(fileMetadata, reservedParentID, reservedFileName, newParentID,
        newName, myVersion);
  }

  /**
   * Classifies an entry for rename purposes.
   */
  static com.peldavik.metadata.ops.FileType kindOf(InodeMetadata fileMetadata) {
    // A null entry counts as DOES_NOT_EXIST, and anything that is not a directory must be a
    // regular or special file.
    com.peldavik.metadata.ops.FileType fileType = null;
    if (fileMetadata == null) {
      fileType = com.peldavik.metadata.ops.FileType.DOES_NOT_EXIST;
    } else if (fileMetadata.getFileType() == FileType.DIRECTORY) {
      fileType = com.peldavik.metadata.ops.FileType.DIRECTORY;
    } else {
      assert fileMetadata.isSpecialFile() || fileMetadata.getFileType() == FileType.FILE
          : fileMetadata.getFileType();
      fileType = com.peldavik.metadata.ops.FileType.FILE_OR_SPECIAL_FILE;
    }
    return fileType;
  }

}
