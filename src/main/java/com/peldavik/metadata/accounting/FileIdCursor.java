package com.peldavik.metadata.accounting;

import com.peldavik.database2.DirectoryTreeIterator;
import com.peldavik.database2.IndexRecord;
import com.peldavik.metadata.volume.index.FileIdEntry;
import com.peldavik.metadata.volume.storage.FileIdCursorFilter;
import com.peldavik.proto.MRCDATAMODEL;

/**
 * Walks the file id index from a start key, returning at most a limit of entries (a limit of 0 or
 * less returns all). An entry the filter refuses is skipped and not counted.
 */
public class FileIdCursor implements AutoCloseable {

    private final DirectoryTreeIterator records;
    private final long limit;
    private final FileIdCursorFilter filter;
    private FileIdEntry next;
    private long count;
    private long lastFileId;

    public FileIdCursor(DirectoryTreeIterator records, long limit) {
        this(records, limit, null);
    }

    public FileIdCursor(DirectoryTreeIterator records, long limit, FileIdCursorFilter filter) {
        this.records = records;
        this.limit = limit;
        this.filter = filter;
    }

    public boolean hasNext() {
        // Once the limit is reached no record is read, so next stays null and getResumeFileId has
        // to ask the index.
        if (limit > 0 && count >= limit) {
            return false;
        }
        // Reads ahead until one entry passes the filter. Refused entries are consumed and never
        // count toward the limit.
        while (next == null && records.hasNext()) {
            IndexRecord record = records.next();
            FileIdEntry entry = new FileIdEntry(record.getKey(),
                    (MRCDATAMODEL.FileIdIndexEntry) record.getMessage(MRCDATAMODEL.FileIdIndexEntry.getDefaultInstance()));
            if (filter == null || filter.accept(entry)) {
                next = entry;
            }
        }
        return next != null;
    }

    /** The next entry, or null when the cursor is exhausted or the limit is reached. */
    public FileIdEntry nextEntry() {
        if (!hasNext()) {
            return null;
        }
        FileIdEntry entry = next;
        next = null;
        count++;
        // Kept for getResumeFileId. It stays 0 until an entry is returned.
        lastFileId = entry.getFileId();
        return entry;
    }

    /** The number of entries returned so far. */
    public long getCount() {
        return count;
    }

    /**
     * The file id of the last entry returned when the index holds more entries after it (the
     * lower bound to continue from), 0 when the index is exhausted.
     */
    public long getResumeFileId() {
        // Also true when only entries the filter refuses remain, so a resumed walk may find
        // nothing more.
        return next != null || records.hasNext() ? lastFileId : 0L;
    }

    @Override
    public void close() {
        records.close();
    }
}
