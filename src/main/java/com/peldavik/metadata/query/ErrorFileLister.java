/*
 * Pages through a volume's error-detail records from a byte cursor, wrapping each as an
 * ErrorFileEntry for the filter and then the visitor. The loop stops after batchSize records, at
 * the end of the iterator, or at the first record the visitor refuses. The returned cursor is the
 * key the next page resumes from. countEntries returns the volume's error file count.
 */
package com.peldavik.metadata.query;

import com.google.protobuf.ByteString;
import com.peldavik.database2.DirectoryTreeIterator;
import com.peldavik.database2.IndexRecord;
import com.peldavik.metadata.volume.AccessSession;
import com.peldavik.metadata.volume.IsolationMode;
import com.peldavik.metadata.volume.VolumeManager;

/**
 * Iterates over the files of a volume that are marked as having errors.
 */
class ErrorFileLister implements EntryLister {

  private final VolumeManager store;


  ErrorFileLister(VolumeManager store) {
    this.store = store;
  }

  @Override
  public QueryPage listEntries(EntryVisitor visitor, EntryFilter ctx,
      ByteString volumeId, int batchSize, ByteString cursor) {
    int emitted = 0;
    int dropped = 0;
    try(AccessSession access =
        store.openOnlineVolume(volumeId, IsolationMode.NON_ISOLATED);
        DirectoryTreeIterator entries = access.iterateErrorDetails(
          cursor.isEmpty() ? null : cursor.toByteArray())) {
      IndexRecord refused = null;
      // The post-decrement test caps reads at batchSize, so 2 allows two records. Zero or less
      // reads none, and the cursor is then the first record's key, if any.
      while (batchSize-- > 0 && entries.hasNext()) {
        IndexRecord nextRecord = entries.next();
        ErrorFileEntry indexEntry = new ErrorFileEntry(nextRecord, access);
        // Records rejected by the filter are counted only in dropped and never reach the visitor.
        if (!ctx.matches(indexEntry, access)) {
          dropped++;
          continue;
        }
        if (!visitor.accept(indexEntry, access)) {
          refused = nextRecord;
          break;
        }
      }
      ByteString responseCursor = null;
      if (refused != null) {
        responseCursor = ByteString.copyFrom(refused.getKey());
      } else if (entries.hasNext()) {
        // The cursor is the first unread key; a record the visitor refused is returned
        // again on the next page.
        responseCursor = ByteString.copyFrom(entries.next().getKey());
      }
      return new QueryPage(responseCursor, emitted, dropped);
    }
  }

  @Override
  public long countEntries(ByteString volumeId) {
    try(AccessSession access =
               store.openOnlineVolume(volumeId, IsolationMode.NON_ISOLATED)) {
      return access.getErrorFileCount();
    }
  }
}
