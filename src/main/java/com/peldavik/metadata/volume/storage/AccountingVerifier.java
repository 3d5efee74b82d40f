/*
 * Recounting takes two passes that both feed the same three id sets, first the live directory tree
 * entries and then the file id index. Only after both passes are the set sizes compared with the
 * volume's stored counters. The first mismatch throws, so the checks that follow it are not
 * reached.
 */
package com.peldavik.metadata.volume.storage;

import com.peldavik.database2.DirectoryTreeIterator;
import com.peldavik.database2.IndexRecord;
import com.peldavik.database2.ReplicaManager;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.metadata.InodeMetadata;
import com.peldavik.metadata.accounting.DatabaseAccessor;
import com.peldavik.metadata.accounting.FileIdCursor;
import com.peldavik.metadata.volume.VolumeAccounting;
import com.peldavik.metadata.volume.index.FileIdEntry;
import com.peldavik.proto.MRCDATAMODEL;
import com.peldavik.proto.RPC;

import java.util.HashSet;
import java.util.Set;

/**
 * Checks a volume's stored file, directory and symlink counters against a recount of its inodes,
 * as the dump tool's CountVerifier does over a database log: each inode id is counted once, whether
 * it is found by name (directory tree entries holding metadata) or by id (file id index). A
 * mismatch is an INTERNAL_SERVER_ERROR.
 */
public final class AccountingVerifier {

    private AccountingVerifier() {
    }

    public static void verify(ReplicaManager replica, DatabaseAccessor store, VolumeAccounting volumeInfo)
            throws ErrorResponseException {
        // Sets of ids, not plain counters, so an inode reached both by name and by id adds only 1:
        // a file listed in both indexes still gives files.size() == 1.
        Set<Long> files = new HashSet<>();
        Set<Long> directories = new HashSet<>();
        Set<Long> symlinks = new HashSet<>();
        // Try-with-resources closes the iterator even when a record throws.
        try (DirectoryTreeIterator entries = store.iterateDirectoryTreeEntries(null, true, false)) {
            while (entries.hasNext()) {
                IndexRecord record = entries.next();
                MRCDATAMODEL.DirectoryTreeIndexEntry entry = (MRCDATAMODEL.DirectoryTreeIndexEntry)
                        record.getMessage(MRCDATAMODEL.DirectoryTreeIndexEntry.getDefaultInstance());
                // Name entries marked as deleted by a request, or holding no metadata, add
                // nothing.
                if (entry != null && !entry.hasDeletedByRpcRequestId() && entry.hasMetadata()) {
                    count(entry.getMetadata(), files, directories, symlinks);
                }
            }
        }
        // nextEntry returns null at the end, which ends the loop; the cursor is closed afterwards.
        try (FileIdCursor cursor = store.openFileIdCursorFrom(0, 0)) {
            for (FileIdEntry entry = cursor.nextEntry(); entry != null; entry = cursor.nextEntry()) {
                // Entries holding only links carry no metadata and are skipped.
                if (entry.getIndexEntry().hasMetadata()) {
                    count(entry.getIndexEntry().getMetadata(), files, directories, symlinks);
                }
            }
        }
        // Checked in the order file, directory, symlink, so with two kinds wrong the exception
        // names only the file count.
        check(replica, "file", volumeInfo.getFileCount(), files.size());
        check(replica, "directory", volumeInfo.getDirectoryCount(), directories.size());
        check(replica, "symlink", volumeInfo.getSymlinkCount(), symlinks.size());
    }

    private static void count(MRCDATAMODEL.FileMetadata metadata, Set<Long> files, Set<Long> directories,
            Set<Long> symlinks) {
        long id = metadata.getPosixAttrs().getId();
        // Metadata with id 0 never enters any set.
        if (id == 0) {
            return;
        }
        // Types other than file, directory and symlink fall to default and are not counted.
        switch (InodeMetadata.fileTypeOf(metadata.getPosixAttrs().getMode())) {
            case FILE:
                files.add(id);
                break;
            case DIRECTORY:
                directories.add(id);
                break;
            case SYMLINK:
                symlinks.add(id);
                break;
            default:
                break;
        }
    }

    private static void check(ReplicaManager replica, String kind, long stored, long counted)
            throws ErrorResponseException {
        // For example, stored 10 and counted 9 throws with both numbers in the message.
        if (stored != counted) {
            throw new ErrorResponseException(RPC.ErrorType.INTERNAL_SERVER_ERROR,
                    "Volume %s: %s count inconsistent, stored %d, counted %d",
                    replica.getName(), kind, stored, counted);
        }
    }
}
