package com.peldavik.metadata.query;

import com.peldavik.proto.MRCDATAMODEL;
import com.peldavik.database.transaction.RetryableException;
import com.peldavik.metadata.InodeMetadata;
import com.peldavik.metadata.volume.AccessSession;
import com.peldavik.metadata.volume.index.FileIdEntry;
import com.peldavik.proto.MRCDATAMODEL.FileIdIndexEntry;

/** Represents a file read from the file id index. */
class IndexedFile extends FileHandle {
  private final FileIdEntry indexEntry;
  private final ScanEngine owner;

  /**
   * The entry's file id is passed up so that the generic lazy loaders in FileHandle read by the
   * same id.
   */
  IndexedFile(
      ScanEngine owner,
      FileIdEntry indexEntry,
      AccessSession tx) {
    super(indexEntry.getFileId(), tx);

    this.owner = owner;
    this.indexEntry = indexEntry;
  }

  @Override
  public long getFileId() {
    return indexEntry.getFileId();
  }

  /**
   * Synchronously read the file from the metadata hierarchy.
   */
  @Override
  public InodeMetadata getInodeMetadata() {
    if (cachedFile != null) {
      return cachedFile;
    }
    cachedFile = indexEntry.lookupFile(tx.getTenantId(),
        tx.getVolumeUuidBytes());
    if (cachedFile != null) {
      return cachedFile;
    }
    // Fall back to resolving the file by the parent id and name stored in the index entry.
    MRCDATAMODEL.FileIdIndexEntry buildHelper = indexEntry.getIndexEntry();
    if (buildHelper.getParentIdCount() == 0 || buildHelper.getFileNameCount() == 0) {
      return null;
    }

    // An entry is expected to carry exactly one parent and one name. Only index 0 is read below.
    assert buildHelper.getParentIdCount() == 1 && buildHelper.getFileNameCount() == 1
        : "Invalid entry " + buildHelper;
    try {
      cachedFile = tx.getChildFile(
          buildHelper.getParentId(0),
          buildHelper.getFileName(0),
          0L,
          null);
      return cachedFile;
    } catch (Exception e) { // the session throws RetryableException undeclared (sneaky)
      if (!(e instanceof RetryableException)) throw e;
      // Non-isolated sessions are not expected to abort. With assertions disabled this returns
      // null rather than propagating.
      assert false : "Not happening, NON_ISOLATED transaction";
      return null;
    }
  }
}
