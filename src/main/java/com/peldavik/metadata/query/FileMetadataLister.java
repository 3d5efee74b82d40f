/*
 * Pages through a volume's dynamic file metadata records in key order from a byte cursor, wrapping
 * each as a DynamicFileEntry for the filter and then the visitor. At most batchSize records are
 * read per page. The returned cursor points at the refused record or the first unread one, and
 * null means the iterator is exhausted. countEntries adds the volume's file and orphan counts.
 */
package com.peldavik.metadata.query;

import com.google.protobuf.ByteString;
import com.peldavik.database2.DirectoryTreeIterator;
import com.peldavik.database2.IndexRecord;
import com.peldavik.metadata.volume.AccessSession;
import com.peldavik.metadata.volume.IsolationMode;
import com.peldavik.metadata.volume.VolumeManager;

class FileMetadataLister implements EntryLister {

  private final VolumeManager store;

  FileMetadataLister(VolumeManager store) {
    this.store = store;
  }

  @Override
  public QueryPage listEntries(EntryVisitor visitor, EntryFilter ctx,
      ByteString volumeId, int batchSize, ByteString cursor) {
    int emitted = 0;
    int dropped = 0;
    try(AccessSession access = store.openOnlineVolume(volumeId,
        IsolationMode.NON_ISOLATED);
        DirectoryTreeIterator entries = access.iterateDynamicMetadata(
        cursor.isEmpty() ? null : cursor.toByteArray())) {
      IndexRecord refused = null;
      // With batchSize 3, at most three records are handled; a fourth, if present, is read only to
      // take its key as the cursor.
      while (batchSize-- > 0 && entries.hasNext()) {
        IndexRecord nextRecord = entries.next();
        DynamicFileEntry indexEntry = new DynamicFileEntry(nextRecord, access);
        // Counted before filtering, so emitted covers dropped records and a record the visitor
        // refuses.
        emitted++;
        if (ctx.matches(indexEntry, access)) {
          if (!visitor.accept(indexEntry, access)) {
            refused = nextRecord;
            break;
          }
        } else {
          dropped++;
        }
      }
      ByteString responseCursor = null;
      if (refused != null) {
        // A record the visitor refused is returned again on the next page.
        responseCursor = ByteString.copyFrom(refused.getKey());
      } else if (entries.hasNext()) {
        // The next unread record's key becomes the cursor.
        responseCursor = ByteString.copyFrom(entries.next().getKey());
      }
      return new QueryPage(responseCursor, emitted, dropped);
    }
  }

  @Override
  public long countEntries(ByteString volumeId) {
    try(AccessSession access = store.openOnlineVolume(volumeId,
        IsolationMode.NON_ISOLATED)) {
      return access.getFileCount() + access.getOrphanCount();
    }
  }
}
