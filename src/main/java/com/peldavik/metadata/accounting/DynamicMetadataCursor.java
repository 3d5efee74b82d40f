package com.peldavik.metadata.accounting;

import com.peldavik.database2.DirectoryTreeIterator;
import com.peldavik.metadata.volume.accounting.MetadataCursorEntry;

/**
 * Walks the dynamic file metadata index from a start key, returning at most a limit of entries
 * (a limit of 0 or less returns all).
 */
public class DynamicMetadataCursor implements AutoCloseable {

    private final DirectoryTreeIterator records;
    private final long limit;
    private long count;

    public DynamicMetadataCursor(DirectoryTreeIterator records, long limit) {
        this.records = records;
        this.limit = limit;
    }

    public boolean hasNext() {
        // The limit is checked before the index, so once it is reached no further record is read.
        return (limit <= 0 || count < limit) && records.hasNext();
    }

    /** The next entry, or null when the cursor is exhausted or the limit is reached. */
    public MetadataCursorEntry nextEntry() {
        if (!hasNext()) {
            return null;
        }
        // Only entries handed out are counted: with a limit of 3, the fourth call returns null.
        count++;
        return new MetadataCursorEntry(records.next().getKey());
    }

    @Override
    public void close() {
        records.close();
    }
}
