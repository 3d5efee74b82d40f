package com.peldavik.metadata.index.table;

import com.google.protobuf.ByteString;
import com.peldavik.database.transaction.ErrorClassifier;
import com.peldavik.metadata.InodeMetadata;
import com.peldavik.proto.MRCDATAMODEL;
import com.peldavik.replication.log.LogSequenceNumber;

/**
 * Reads inodes of a volume from its two indexes: files with several links keep their metadata in
 * the file id index, the others (and directories) inline in their directory tree entry. A file id
 * entry without metadata only holds back links; its inode is found through its first link.
 */
public class FileAccessor {

    private final DirectoryTreeIndex directoryTreeIndex;
    private final FileIdIndex fileIdIndex;
    private final ByteString volumeUuid;
    private final ByteString volumeName;

    public FileAccessor(DirectoryTreeIndex directoryTreeIndex, FileIdIndex fileIdIndex, ByteString volumeUuid,
            ByteString volumeName) {
        this.directoryTreeIndex = directoryTreeIndex;
        this.fileIdIndex = fileIdIndex;
        this.volumeUuid = volumeUuid;
        this.volumeName = volumeName;
    }

    /** The inode of a file id, or null if the volume has no such file. */
    public InodeMetadata getFile(long fileId, LogSequenceNumber position, ErrorClassifier txn, boolean followLinks) {
        byte[] key = FileIdKeys.toKey(fileId);
        // No entry at all means no such file; a links-only entry is handled below.
        MRCDATAMODEL.FileIdIndexEntry entry = fileIdIndex.lookupRaw(key, txn);
        if (entry == null) {
            return null;
        }
        return toInodeMetadata(entry, key, position, txn, followLinks);
    }

    /**
     * The inode of a file id index entry: its inline metadata, or (with followLinks) the directory
     * tree entry of its first back link. Null if neither holds one.
     */
    public InodeMetadata toInodeMetadata(MRCDATAMODEL.FileIdIndexEntry entry, byte[] key, LogSequenceNumber position,
            ErrorClassifier txn, boolean followLinks) {
        // Inline metadata wins even when the entry also holds back links.
        if (entry.hasMetadata()) {
            return InodeMetadata.fromFileIdIndexEntry(entry, key, volumeUuid, volumeName);
        }
        // Without followLinks, or with no link to follow, a links-only entry yields null rather
        // than an error.
        if (!followLinks || entry.getParentIdCount() == 0) {
            return null;
        }
        // Only the first back link is looked at.
        long parentId = entry.getParentId(0);
        ByteString fileName = entry.getFileName(0);
        MRCDATAMODEL.DirectoryTreeIndexEntry treeEntry =
                directoryTreeIndex.lookupByKey(parentId, fileName, position, txn);
        // A missing tree entry, or one without inline metadata, gives null; no further link is
        // tried.
        if (treeEntry == null || !treeEntry.hasMetadata()) {
            return null;
        }
        // The key is rebuilt from the link, so the inode carries the name it was found under.
        return fromTreeEntry(treeEntry, DirectoryTreeKeys.toKey(parentId, fileName));
    }

    /** The inode held inline by a directory tree entry of the given key. */
    public InodeMetadata fromTreeEntry(MRCDATAMODEL.DirectoryTreeIndexEntry treeEntry, byte[] treeKey) {
        return InodeMetadata.fromDirectoryTreeIndexEntry(treeEntry, treeKey, DirectoryTreeKeys.parentIdOf(treeKey),
                DirectoryTreeKeys.nameOf(treeKey), volumeUuid, volumeName);
    }

    /**
     * The inode named fileName in the directory parentId, or null. Read for an update (the entries
     * latched for writing) when forWrite is set and a transaction is given. A snapshot version, if
     * given, is attached to the inode so that it is read at that version.
     */
    public InodeMetadata getFileInDirectory(long parentId, ByteString fileName, LogSequenceNumber position,
            ErrorClassifier txn, Long snapshotVersion, boolean forWrite) {
        byte[] treeKey = DirectoryTreeKeys.toKey(parentId, fileName);
        // Without a transaction there is nothing to latch in, so forWrite alone still reads
        // plainly.
        boolean latch = forWrite && txn != null;
        MRCDATAMODEL.DirectoryTreeIndexEntry treeEntry = latch
                ? directoryTreeIndex.lookupOrCreate(treeKey, position, txn)
                : directoryTreeIndex.lookup(treeKey, position, txn);
        if (treeEntry == null) {
            return null;
        }
        final InodeMetadata result;
        if (treeEntry.hasMetadata()) {
            result = fromTreeEntry(treeEntry, treeKey);
        } else {
            // A tree entry without inline metadata points to its file by id.
            byte[] fileKey = FileIdKeys.toKey(treeEntry.getFileId());
            MRCDATAMODEL.FileIdIndexEntry entry = latch
                    ? fileIdIndex.lookupOrCreateRaw(fileKey, txn)
                    : fileIdIndex.lookupRaw(fileKey, txn);
            // Also null when the file id entry holds only back links; no link is followed from
            // here.
            if (entry == null || !entry.hasMetadata()) {
                return null;
            }
            result = InodeMetadata.fromFileIdIndexEntry(entry, fileKey, volumeUuid, volumeName);
        }
        // Set after either branch, so inodes from both indexes carry the snapshot version.
        if (snapshotVersion != null) {
            result.setSnapshotVersion(snapshotVersion);
        }
        return result;
    }
}
