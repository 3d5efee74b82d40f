/*
 * Wraps one directory tree index entry as a FileHandle keyed by the entry's file id and resolves
 * its inode metadata lazily. The index key supplies the parent id and name. The metadata comes
 * from the entry itself when embedded, otherwise from a file lookup through tx.
 */
package com.peldavik.metadata.query;

import com.peldavik.proto.MRCDATAMODEL;
import com.google.protobuf.ByteString;
import com.peldavik.replication.log.LogSequenceNumber;
import com.peldavik.database.transaction.RetryableException;
import com.peldavik.metadata.InodeMetadata;
import com.peldavik.metadata.volume.AccessSession;
import com.peldavik.metadata.index.table.DirectoryTreeKeys;
import com.peldavik.proto.MRCDATAMODEL.DirectoryTreeIndexEntry;

class IndexedFileEntry extends FileHandle {
  private final byte[] keyBytes;
  private final MRCDATAMODEL.DirectoryTreeIndexEntry indexEntry;
  final DirectoryTreeIndexLister owner;

  IndexedFileEntry(DirectoryTreeIndexLister owner, byte[] keyBytes,
      MRCDATAMODEL.DirectoryTreeIndexEntry entry, AccessSession access) {
    super(entry.getFileId(), access);
    this.owner = owner;
    this.keyBytes = keyBytes;
    this.indexEntry = entry;
  }


  @Override
  public InodeMetadata getInodeMetadata() {
    if (cachedFile != null) {
      return cachedFile;
    }
    // Embedded metadata is rebuilt without a lookup, using the parent id and name decoded from the
    // key plus the tenant and volume from tx.
    if (indexEntry.hasMetadata()) {
      long parentId = DirectoryTreeKeys.parentIdOf(keyBytes);
      ByteString name = DirectoryTreeKeys.nameOf(keyBytes);
      cachedFile = InodeMetadata.fromDirectoryTreeIndexEntry(indexEntry,
          keyBytes, parentId, name, tx.getTenantId(),
          tx.getVolumeUuidBytes());
    }
    assert !indexEntry.getMetadata().getOBSOLETEDiscarded()
          : "Discarded entry should be in file id index: " + indexEntry;

    if (cachedFile == null) {
      try {
        // Used only when the entry has no embedded metadata: loads the file by id with a null
        // sequence number.
        cachedFile = tx.getFileAt(
            indexEntry.getFileId(), (LogSequenceNumber) null);
      } catch (Exception impossible) { // the session throws RetryableException undeclared (sneaky)
        // Only RetryableException is absorbed here; any other exception is rethrown unchanged.
        if (!(impossible instanceof RetryableException)) throw impossible;
        // cannot happen in a NON_ISOLATED transaction
        assert false : "Not happening, NON_ISOLATED transaction";
      }
    }
    return cachedFile;
  }
}
