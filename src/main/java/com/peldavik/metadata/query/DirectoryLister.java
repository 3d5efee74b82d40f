package com.peldavik.metadata.query;

import com.peldavik.proto.MRCQUERYRUNNER;
import com.peldavik.proto.RPC;
import com.google.common.collect.Lists;
import com.google.protobuf.ByteString;
import com.peldavik.common.PathConstants;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.metadata.FileType;
import com.peldavik.metadata.InodeMetadata;
import com.peldavik.metadata.access.AclAccessChecker;
import com.peldavik.metadata.access.AuthContext;
import com.peldavik.metadata.volume.AccessSession;
import com.peldavik.metadata.volume.EntryCursor;
import com.peldavik.metadata.volume.IsolationMode;
import com.peldavik.metadata.volume.VolumeManager;
import com.peldavik.metadata.accounting.DirectoryEntry;
import com.peldavik.metadata.index.table.DirectoryTreeKeys;
import com.peldavik.proto.MRCQUERYRUNNER.QueryFilter;
import com.peldavik.proto.MRCQUERYRUNNER.QueryPredicate;
import com.peldavik.proto.MRCQUERYRUNNER.QueryPredicate.Operator;
import com.peldavik.proto.MRCQUERYRUNNER.QueryProperty;
import com.peldavik.proto.RPC.ErrorType;
import com.peldavik.proto.RPC.POSIXErrno;
import lombok.SneakyThrows;

import java.util.List;
import java.util.NoSuchElementException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Lists a volume by walking its directory tree depth first, resuming from a path cursor relative
 * to the root.
 */
class DirectoryLister implements EntryLister {
  private static final ByteString SEPARATOR = ByteString.copyFromUtf8("/");
  private static final ByteString CURRENT_DIR = ByteString.copyFromUtf8(".");

  private static final long ROOT_ID = 1;

  private static final Pattern GLOB_PATTERN =
      Pattern.compile("^([^\\?\\*\\+]*)\\/\\*$");
  private static final Pattern EXACT_PATTERN =
      Pattern.compile("^([^\\?\\*\\+]*)$");

  private final VolumeManager store;
  private final AuthContext accessControl;

  private String relativePath;
  private boolean recursive;

  DirectoryLister(VolumeManager store, AuthContext accessControl) {
    this.store = store;
    this.accessControl = accessControl;
    recursive = true;
    relativePath = "";
  }

  @Override
  public MRCQUERYRUNNER.QueryFilter rewriteFilter(MRCQUERYRUNNER.QueryFilter filter) {
    if (filter == null) {
      return null;
    }
    // With an access context the predicates are left in the filter and evaluated per entry.
    if (accessControl != null) {
      return filter;
    }
    // optimize away glob and exact matches predicate
    MRCQUERYRUNNER.QueryPredicate globP = QueryFilters.findPredicate(filter,
         MRCQUERYRUNNER.QueryProperty.DIRECTORY_IN_VOLUME,
         MRCQUERYRUNNER.QueryPredicate.Operator.STRING_MATCHES_GLOB);
    if (globP != null) {
      String globString = globP.getStringArg(0);
      Matcher globMatcher = GLOB_PATTERN.matcher(globString);
      if (globMatcher.matches()
          && (!globString.startsWith("/") || globString.equals("/*"))) {
        assert !globMatcher.group(1).isEmpty()
            || globString.equals("/*") : globString;
        if (!globMatcher.group(1).isEmpty()) {
          relativePath = globMatcher.group(1);
        }
        if (relativePath.startsWith("/")) {
          relativePath = relativePath.substring(1);
        }
        return QueryFilters.removePredicate(filter, globP);
      }
    }
    MRCQUERYRUNNER.QueryPredicate exactP = QueryFilters.findPredicate(filter,
        MRCQUERYRUNNER.QueryProperty.DIRECTORY_IN_VOLUME,
        MRCQUERYRUNNER.QueryPredicate.Operator.STRING_EQUALS);
    if (exactP != null) {
      String exactString = exactP.getStringArg(0);
      Matcher exactMatcher = EXACT_PATTERN.matcher(exactString);
      if (exactMatcher.matches()) {
        relativePath = exactMatcher.group(1);
        if (relativePath.startsWith("/")) {
          relativePath = relativePath.substring(1);
        }
        // An exact directory match lists only that directory's entries, not its subtree.
        recursive = false;
        return QueryFilters.removePredicate(filter, exactP);
      }
    }
    return filter;
  }

  @Override
  @SneakyThrows
  public QueryPage listEntries(
      EntryVisitor visitor,
      EntryFilter ctx,
      ByteString volumeId,
      int batchSize,
      ByteString encodedCursorPath) {
    try(AccessSession access = store.openOnlineVolume(
        volumeId, IsolationMode.NON_ISOLATED)) {
      int emitted = 0;
      int dropped = 0;
      // Recursive listing includes directory "/" itself
      if (encodedCursorPath.isEmpty() && relativePath.isEmpty()) {
        FileHandle entry = new FileHandle(ROOT_ID, access);
        emitted++;
        if (ctx.matches(entry, access)) {
          if (!visitor.accept(entry, access)) {
            // we're done, cursor is the dot
            return new QueryPage(CURRENT_DIR,
                /*countedFiles=*/ 1, /*droppedEntries=*/ 0);
          }
        } else {
          dropped++;
        }
      }
      if (encodedCursorPath.equals(CURRENT_DIR)) {
        encodedCursorPath = ByteString.EMPTY;
      }
      if (Logging.isDebug()) {
        Logging.logMessage(Logging.LEVEL_DEBUG, this, "------ cursor: '" + encodedCursorPath.toStringUtf8() + "'");
      }

      assert !relativePath.startsWith("/") : relativePath;
      // List of all nodes up to the directory to list, with that directory being at the
      // end of this list (last element) and the root being the first element.
      List<InodeMetadata> cursorFile = Lists.newArrayList(
          access.getFilesForPath(
              new PathConstants(volumeId,
                  ByteString.copyFromUtf8(relativePath))));
      // If the last element is missing, the directory does not exist
      if (cursorFile.get(cursorFile.size()-1) == null) {
        throw new ErrorResponseException(
            RPC.POSIXErrno.POSIX_ERROR_ENOENT,
            "Directory '%s' not found in volume %s",
            relativePath,
            volumeId.toStringUtf8());
      }
      if (cursorFile.get(cursorFile.size()-1).getFileType() != FileType.DIRECTORY) {
        throw new ErrorResponseException(
                    RPC.POSIXErrno.POSIX_ERROR_ENOTDIR,
                    "not a directory");
      }
      long cursorFileId = cursorFile.get(cursorFile.size()-1).getId();
      assert cursorFileId == 1 || !relativePath.isEmpty();
      // Access is checked along the path on every page; a resumed cursor entry is checked where it is listed.
      boolean errorIfCursorMissing = true;
      // The entry we actually want to start in is behind the cursor path.
      List<InodeMetadata> cursorPath;
      if (!encodedCursorPath.isEmpty()) {
        errorIfCursorMissing = false;
        assert !encodedCursorPath.startsWith(SEPARATOR)
            : encodedCursorPath.toStringUtf8();
        cursorPath = Lists.newArrayList(access.getFilesForPath(
              new PathConstants(volumeId, encodedCursorPath)));
        if (cursorPath.get(cursorPath.size()-1) == null) {
          // The cursor path no longer exists, so paging cannot continue.
          throw new ErrorResponseException(
              RPC.ErrorType.CONCURRENT_MODIFICATION,
              "Terminating query as %s disappeared during iteration,"
              + " as it would lead to incomplete results",
              encodedCursorPath.toStringUtf8());
        }
      } else {
        cursorPath = cursorFile;
        FileType fileType = cursorPath.get(cursorPath.size()-1).getFileType();
        if (cursorPath.get(cursorPath.size()-1).getFileType() != FileType.DIRECTORY) {
          throw new ErrorResponseException(
              RPC.ErrorType.CONCURRENT_MODIFICATION,
              "Expected directory at %s, but got %s",
              relativePath,
              fileType);
        }
      }
      if (accessControl != null) {
        // Every element on the path must be accessible to the listing user.
        List<InodeMetadata> checkedPath = errorIfCursorMissing
            ? cursorPath : cursorPath.subList(0, cursorPath.size() - 1);
        for (InodeMetadata item : checkedPath)  {
          // 33 is passed as the permission bit mask to the access checker.
          if (!checkAccess(item, 33)) {
            // Denied access ends the listing with no cursor, counting the entry as one counted and
            // one dropped.
            return new QueryPage(null, /*countedFiles=*/ 1, 1);
          }
        }
      }
      if (Logging.isDebug()) {
        Logging.logMessage(Logging.LEVEL_DEBUG, this, " cursor " + cursorPath.get(cursorPath.size()-1).getFileType() + " "
           + cursorPath.get(cursorPath.size()-1).getId() + " "
           + cursorPath.get(cursorPath.size()-1).getFileName().toStringUtf8());
      }
      // The key of the entry pointed to by the cursor, scoped by its parent directory id
      // and its file name.
      assert cursorPath.size() > 0 : "First element should be the root directory's metadata";
      byte[] cursor = null;
      // When the cursor path has more than the root and the listing is recursive or resumes from a
      // cursor, listing resumes in the cursor's parent just after the cursor's key.
      if (cursorPath.size() >= 2 && (recursive || !encodedCursorPath.isEmpty())) {
        assert !encodedCursorPath.isEmpty() || !relativePath.isEmpty();
        InodeMetadata cursorFileEntry = cursorPath.remove(cursorPath.size() - 1);
        cursor = DirectoryTreeKeys.toKey(
          cursorPath.get(cursorPath.size() - 1).getId(),
          cursorFileEntry.getFileName());
      }

      EntryCursor directories = access.getDirectoryEntry(cursorPath.get(cursorPath.size() - 1).getId(),
        null, cursor, Integer.MAX_VALUE, access.getCurrentSnapshotVersion());
      try {
        while(true) {
          DirectoryEntry dirEntry = nextEntry(directories);
          if (dirEntry == null) {
            // processed current directory, continue with parent
            if (cursorPath.get(cursorPath.size() - 1).getId() == cursorFileId) {
              if (Logging.isDebug()) {
                Logging.logMessage(Logging.LEVEL_DEBUG, this, " DONE");
              }
              return new QueryPage(null, emitted, dropped);
            } else {
              InodeMetadata currentNode = cursorPath.remove(cursorPath.size() - 1);
              long parentId = cursorPath.get(cursorPath.size() - 1).getId();
              byte[] parentCursor = DirectoryTreeKeys.toKey(
                parentId, currentNode.getFileName());
              if (Logging.isDebug()) {
                Logging.logMessage(Logging.LEVEL_DEBUG, this, " UP " + parentId + " " + currentNode.getFileName().toStringUtf8());
              }
              directories.close();
              directories = access.getDirectoryEntry(parentId, null, parentCursor,
                Integer.MAX_VALUE, access.getCurrentSnapshotVersion());
              // The first entry at the parent cursor is the directory just finished, so it is
              // skipped.
              directories.next();
            }
            continue;
          }
          InodeMetadata dirNode = dirEntry.getMetadata();
          if (Logging.isDebug()) {
            Logging.logMessage(Logging.LEVEL_DEBUG, this, "  . " + (dirNode != null ? dirNode.getId() : null) + " "
                    + dirEntry.getFileName().toStringUtf8());
          }
          // Skip missing and unlinked entries, the root and the lost+found directory
          if (dirNode == null || dirNode.hasNoLinks() || dirNode.getId() <= 1 ||
              dirNode.getParentId() == 1 && dirEntry.getFileName().equals(PathConstants.LOST_AND_FOUND_NAME)) {
            continue;
          }
          // The current batch is full, return the continuation cursor.
          if (emitted >= batchSize) {
            if (Logging.isDebug()) {
              Logging.logMessage(Logging.LEVEL_DEBUG, this, " batch full, next: " + buildCursorPath(cursorPath, dirNode).toStringUtf8());
            }
            return new QueryPage(buildCursorPath(cursorPath, dirNode), emitted, dropped);
          }
          ListedEntry entry = new ListedEntry(this, dirEntry, access);
          if (ctx.matches(entry, access)) {
            if (!visitor.accept(entry, access)) {
              // Cursor is the processed item, as visitor is full and
              // did not emit it.
              if (Logging.isDebug()) {
                Logging.logMessage(Logging.LEVEL_DEBUG, this, " emit skipped, full, next: " + buildCursorPath(cursorPath, dirNode).toStringUtf8());
              }
              return new QueryPage(buildCursorPath(cursorPath, dirNode), emitted, dropped);
            } else {
              if (Logging.isDebug()) {
                Logging.logMessage(Logging.LEVEL_DEBUG, this, " EMIT: " + buildCursorPath(cursorPath, dirNode).toStringUtf8());
              }
              // The entry has been emitted to the visitor.
              // So count it.
              emitted++;
            }
          } else {
            // Entries rejected by the filter still count toward the batch size.
            emitted++;
            dropped++;
          }
          // Recurse into directories
          if (dirNode.getFileType() == FileType.DIRECTORY && recursive) {
            if (accessControl == null
                || checkAccess(dirNode, 33)) {
              assert batchSize >= emitted : batchSize + " " + emitted;
              if (Logging.isDebug()) {
                Logging.logMessage(Logging.LEVEL_DEBUG, this, " RECURSE " + dirNode.getId());
              }
              cursorPath.add(dirNode);
              // Continue with the entries of the subdirectory
              directories.close();
              directories = access.getDirectoryEntry(dirNode.getId(), null, null,
                                      Integer.MAX_VALUE,
                                      access.getCurrentSnapshotVersion());
            }
          }
        }
      } finally {
        directories.close();
      }
    }
  }

  /**
   * Builds the continuation cursor: the path of the given entry relative to the root,
   * made up of the names of the directories in cursorPath.
   *
   * @param cursorPath directories from the root down to the parent of dirNode
   * @param dirNode entry the cursor points to
   * @return relative path of dirNode
   */
  private ByteString buildCursorPath(List<InodeMetadata> cursorPath, InodeMetadata dirNode) {
    ByteString pathWithoutLast = ByteString.EMPTY;
    // Collect the names of all elements of the cursor path except /
    for (InodeMetadata entry : cursorPath) {
      // Root has no name in the path, so it is skipped; with cursorPath root, a and entry b the
      // result is "a/b".
      if (entry.getId() == ROOT_ID) {
        continue;
      }
      if (pathWithoutLast.isEmpty()) {
        pathWithoutLast = pathWithoutLast.concat(entry.getFileName());
      } else {
        pathWithoutLast = pathWithoutLast.concat(SEPARATOR);
        pathWithoutLast = pathWithoutLast.concat(entry.getFileName());
      }
    }
    if (!pathWithoutLast.isEmpty()) {
      return pathWithoutLast.concat(SEPARATOR)
              .concat(dirNode.getFileName());
    } else {
      return pathWithoutLast.concat(dirNode.getFileName());
    }
  }

  /**
   * Converts the cursor's end-of-data exception into a null return.
   */
  private static DirectoryEntry nextEntry(EntryCursor directories) {
    try {
      return (DirectoryEntry) directories.next();
    } catch (NoSuchElementException exc) {
      // end of directory
      return null;
    }
  }

  /**
   * Any access error from the checker counts as denied, not as a failure of the listing.
   */
  private boolean checkAccess(InodeMetadata node, int posixPermissions) {
    try {
      AclAccessChecker.checkAccess(node, accessControl, posixPermissions);
    } catch (Exception ex) { // the checker throws its ErrorResponseException undeclared (sneaky)
      if (!(ex instanceof ErrorResponseException)) throw ex;
      return false;
    }
    return true;
  }

  @Override
  public long countEntries(ByteString volumeId) {
    try(AccessSession access =
        store.openOnlineVolume(volumeId, IsolationMode.NON_ISOLATED)) {
      return access.getFileCount()
          + access.getDirectoryCount()
          + access.getSymlinkCount();
    }
  }

  String getRelativePath() {
    return relativePath;
  }
}
