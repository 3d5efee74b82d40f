/*
 * Pages through a volume's directory tree index records in key order, resuming from a byte cursor.
 * listEntries opens a non-isolated session and parses each record into a DirectoryTreeIndexEntry.
 * It wraps the record as an IndexedFileEntry and passes it to the filter and then to the visitor.
 * The key of the record where it stops becomes the next cursor. countEntries sums the volume's
 * file, directory and symlink counts instead of scanning the index.
 */
package com.peldavik.metadata.query;

import com.peldavik.proto.MRCDATAMODEL;
import com.google.protobuf.ByteString;
import com.peldavik.database2.DirectoryTreeIterator;
import com.peldavik.database2.IndexRecord;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.metadata.volume.AccessSession;
import com.peldavik.metadata.volume.IsolationMode;
import com.peldavik.metadata.volume.VolumeManager;
import com.peldavik.proto.MRCDATAMODEL.DirectoryTreeIndexEntry;

import java.nio.charset.StandardCharsets;

/**
 * Lists the entries of a volume by iterating over its directory tree index.
 */
class DirectoryTreeIndexLister implements EntryLister {

  private final VolumeManager store;

  DirectoryTreeIndexLister(VolumeManager store) {
    this.store = store;
  }

  @Override
  public QueryPage listEntries(EntryVisitor visitor, EntryFilter ctx,
      ByteString volumeId, int batchSize, ByteString cursor) {
    // An empty cursor leaves startKey null, which requests a first page; otherwise the raw cursor
    // bytes are passed as the start key.
    byte[] startKey = null;
    if (!cursor.isEmpty()) {
      startKey = cursor.toByteArray();
    }
    int emitted = 0;
    int dropped = 0;
    // Stays null when the iterator runs out, so the page carries no cursor and paging ends.
    byte[] responseCursor = null;
    try(AccessSession access = store.openOnlineVolume(volumeId,
        IsolationMode.NON_ISOLATED);
        DirectoryTreeIterator entries = access.getIndexValueIfPresent(startKey)) {
      while (entries.hasNext()) {
        IndexRecord nextRecord = entries.next();
        if (nextRecord == null) {
          break;
        }
        MRCDATAMODEL.DirectoryTreeIndexEntry entry;
        try {
          entry = (MRCDATAMODEL.DirectoryTreeIndexEntry) nextRecord.parseValue(
              MRCDATAMODEL.DirectoryTreeIndexEntry.getDefaultInstance());
        } catch (ErrorResponseException parseException) {
          // An unparsable record is skipped. It counts as neither emitted nor dropped, and because
          // the continue comes before the batch check, it does not use up batchSize.
          Logging.logMessage(Logging.LEVEL_WARN, this,
              "Skipping directory tree index entry, unable to parse value for key '%s'",
              new String(nextRecord.getKey(), StandardCharsets.UTF_8));
          continue;
        }
        IndexedFileEntry indexEntry = new IndexedFileEntry(this,
            nextRecord.getKey(), entry, access);
        // Counted before the filter runs, so emitted includes dropped records and a record the
        // visitor refuses.
        emitted++;
        if (ctx.matches(indexEntry, access)) {
          if (!visitor.accept(indexEntry, access)) {
            // The rejected record's key becomes the cursor; the next page starts after it.
            responseCursor = nextRecord.getKey();
            break;
          }
        } else {
          dropped++;
        }
        // The post-decrement lets batchSize plus one records be processed before returning; the
        // last one's key is the cursor and the next page starts after it.
        if (batchSize-- == 0) {
          responseCursor = nextRecord.getKey();
          break;
        }
      }
    }
    return new QueryPage(responseCursor != null
          ? ByteString.copyFrom(responseCursor)
          : null, emitted, dropped);
  }

  @Override
  public long countEntries(ByteString volumeId) {
    try(AccessSession access = store.openOnlineVolume(volumeId,
        IsolationMode.NON_ISOLATED)) {
      return access.getFileCount()
          + access.getDirectoryCount()
          + access.getSymlinkCount();
    }
  }
}
