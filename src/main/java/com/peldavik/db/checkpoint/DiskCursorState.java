package com.peldavik.db.checkpoint;

import com.peldavik.checkpoint2.EntrySink;
import com.peldavik.foundation.ErrorResponseException;

import java.util.zip.CRC32;

/**
 * A forward cursor over the entries of a checkpoint file set from a start key (inclusive) to an
 * end key (exclusive; null for both means the whole set), as a checkpoint merge reads it: entry by
 * entry, or a whole file at a time where the file is copied unchanged.
 */
public class DiskCursorState {

    private final CheckpointBlockIterator iterator;

    DiskCursorState(CheckpointFileSet checkpoints, byte[] start, byte[] end) {
        // The start key is inclusive and the end key exclusive, read forward. The remaining flags
        // are passed as given.
        this.iterator = new CheckpointBlockIterator(checkpoints, start, true, end, false, true, false);
    }

    boolean hasNext() {
        return iterator.hasNext();
    }

    BlockEntry next() {
        return (BlockEntry) iterator.getBlockIterator().next();
    }

    byte[] getFirstKey() {
        return iterator.getFirstKey();
    }

    byte[] getNextFileKey() {
        return iterator.getNextFileKey();
    }

    String getCurrentFilePath() {
        return iterator.getCurrentFilePath();
    }

    int getCurrentFileSize() {
        return iterator.getCurrentFileSize();
    }

    void emitFileEntries(EntrySink sink, short fileIndex, CRC32 crc) throws ErrorResponseException {
        // The current file is handed to the sink whole, for a merge that keeps the file unchanged,
        // and crc is passed along with it.
        iterator.emitFileEntries(sink, fileIndex, crc);
    }

    public void close() {
        // The iterator is closed with false, as given.
        iterator.close(false);
    }
}
