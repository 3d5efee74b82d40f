/*
 * Runs one page of a volume scan in file id order through a cursor on the file id index. Each
 * entry is wrapped as a lazily loaded file, tested by the filter and handed to the visitor. The
 * page returns a resume token for the next call plus visited and skipped counts. countEntries
 * instead totals the volume's per-type counters without iterating.
 */
package com.peldavik.metadata.query;

import com.google.protobuf.ByteString;
import com.peldavik.metadata.volume.AccessSession;
import com.peldavik.metadata.volume.IsolationMode;
import com.peldavik.metadata.volume.VolumeManager;
import com.peldavik.metadata.accounting.FileIdCursor;
import com.peldavik.metadata.volume.index.FileIdEntry;
import com.peldavik.metadata.index.table.FileIdKeys;

/**
 * Sequentially reads the files of a volume through its file id index.
 */
class ScanEngine implements EntryLister {
  private final VolumeManager store;

  ScanEngine(VolumeManager store) {
    this.store = store;
  }

  @Override
  public QueryPage listEntries(
      EntryVisitor queryRunner,
      EntryFilter filter,
      ByteString volumeUid,
      int batchSize,
      ByteString resumeToken) {
    // An empty token starts from file id 0; otherwise the token is decoded back to a file id, and
    // batchSize is passed to the cursor.
    try (AccessSession tx =
            store.openOnlineVolume(volumeUid, IsolationMode.NON_ISOLATED);
        FileIdCursor cursor =
            tx.openFileIdCursorFrom(
                resumeToken.isEmpty() ? 0L : FileIdKeys.fromKey(resumeToken.toByteArray()),
                batchSize)) {
      int numVisited = 0;
      int numSkipped = 0;
      while (cursor.hasNext()) {
        FileIdEntry indexEntry = cursor.nextEntry();
        if (null == indexEntry) {
          break;
        }
        IndexedFile f = new IndexedFile(this, indexEntry, tx);
        // Counted before filtering, so numVisited includes the entries that are skipped.
        numVisited++;
        if (!filter.matches(f, tx)) {
          ++numSkipped;
          continue;
        }
        // A visitor returning false ends the page early; for example, the table collector does
        // this once its byte limit is reached.
        if (!queryRunner.accept(f, tx)) {
          break;
        }
      }
      // A resume id of 0 yields a null token; any other id is re-encoded as the token for the next
      // page.
      long cursorFileId = cursor.getResumeFileId();
      return new QueryPage(
          cursorFileId != 0L ? ByteString.copyFrom(FileIdKeys.toKey(cursorFileId)) : null,
          numVisited,
          numSkipped);
    }
  }

  @Override
  public long countEntries(ByteString volumeUid) {
    try (AccessSession tx =
        store.openOnlineVolume(volumeUid, IsolationMode.NON_ISOLATED)) {
      // Files, directories, symlinks and orphans are summed from the session's counters.
      return tx.getFileCount()
          + tx.getDirectoryCount()
          + tx.getSymlinkCount()
          + tx.getOrphanCount();
    }
  }
}
