package com.peldavik.metadata.accounting;

import com.google.common.primitives.Bytes;
import com.peldavik.database2.DirectoryTreeIterator;
import com.peldavik.database2.IndexRecord;
import com.peldavik.metadata.InodeMetadata;
import com.peldavik.metadata.index.table.DirectoryTreeIndex;
import com.peldavik.metadata.index.table.DirectoryTreeKeys;
import com.peldavik.metadata.index.table.FileAccessor;
import com.peldavik.metadata.volume.EntryCursor;
import com.peldavik.proto.MRCDATAMODEL;
import com.peldavik.replication.log.LogSequenceNumber;

import java.util.NoSuchElementException;

/**
 * Lists the entries of one directory from the directory tree index, in key order, starting at a
 * resume key (inclusive) or at the first entry, and at most a limit of them. Entries deleted by a
 * request and entries not visible at the given snapshot version are skipped; their inodes are
 * read inline or from the file id index.
 */
class FileOperation implements EntryCursor {

    private final FileAccessor fileAccessor;
    private final LogSequenceNumber position;
    private final long snapshotVersion;
    private final byte[] prefix;
    private final byte[] startKey;
    private final int limit;
    private final DirectoryTreeIterator records;
    private DirectoryEntry next;
    private byte[] nextKey;
    private int count;

    FileOperation(DirectoryTreeIndex directoryTreeIndex, FileAccessor fileAccessor, LogSequenceNumber position,
            long snapshotVersion, byte[] parentIdKey, byte[] resumeKey, int limit) {
        this.fileAccessor = fileAccessor;
        this.position = position;
        this.snapshotVersion = snapshotVersion;
        this.prefix = parentIdKey;
        // Without a resume key the walk starts at the directory's own prefix, that is, at its
        // first entry.
        this.startKey = resumeKey != null ? resumeKey : parentIdKey;
        this.limit = limit;
        // The scan gets only the prefix. The resume key is enforced in fetch by skipping lower
        // keys.
        this.records = directoryTreeIndex.scan(position, prefix, null, false);
    }

    private boolean fetch() {
        while (next == null && records.hasNext()) {
            IndexRecord record = records.next();
            byte[] key = record.getKey();
            // Keys come in order, so the first key not starting with the prefix ends this
            // directory.
            if (Bytes.indexOf(key, prefix) != 0) {
                break;
            }
            // Only smaller keys are skipped, so the resume key itself is returned again.
            if (compare(key, startKey) < 0) {
                continue;
            }
            MRCDATAMODEL.DirectoryTreeIndexEntry entry = (MRCDATAMODEL.DirectoryTreeIndexEntry) record
                    .getMessage(MRCDATAMODEL.DirectoryTreeIndexEntry.getDefaultInstance());
            if (entry.hasDeletedByRpcRequestId()) {
                continue;
            }
            // Inline metadata is used when present. Otherwise the inode is read by file id; it may
            // be null, and that entry is still returned.
            InodeMetadata inode = entry.hasMetadata()
                    ? fileAccessor.fromTreeEntry(entry, key)
                    : fileAccessor.getFile(entry.getFileId(), position, null, false);
            if (inode != null && !isVisible(inode)) {
                continue;
            }
            next = new DirectoryEntry(DirectoryTreeKeys.parentIdOf(key), DirectoryTreeKeys.nameOf(key), inode);
            nextKey = key;
        }
        return next != null;
    }

    private boolean isVisible(InodeMetadata inode) {
        // Example: an inode created at 5 and deleted at 9 is visible at snapshots 5 to 8. A
        // deleted version of 0 means never deleted.
        return inode.getCreatedAtSnapshotVersion() <= snapshotVersion
                && (inode.getDeletedAtSnapshotVersion() == 0 || inode.getDeletedAtSnapshotVersion() > snapshotVersion);
    }

    @Override
    public boolean hasNext() {
        // The limit is checked first, so no record is read past it here.
        return count < limit && fetch();
    }

    @Override
    public Object next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        DirectoryEntry entry = next;
        next = null;
        count++;
        return entry;
    }

    /**
     * The key to resume the listing at: that of the first entry not yet returned, null when the
     * directory has no more entries.
     */
    @Override
    public byte[] getLastKey() {
        // May read one entry past the limit to learn whether any remain. That entry is not
        // counted.
        return fetch() ? nextKey : null;
    }

    @Override
    public void close() {
        records.close();
    }

    private static int compare(byte[] a, byte[] b) {
        for (int i = 0; i < Math.min(a.length, b.length); i++) {
            // Bytes compare as unsigned, so 0x80 sorts after 0x7f. When one key is a prefix of the
            // other, the shorter sorts first.
            int diff = (a[i] & 0xff) - (b[i] & 0xff);
            if (diff != 0) {
                return diff;
            }
        }
        return a.length - b.length;
    }
}
