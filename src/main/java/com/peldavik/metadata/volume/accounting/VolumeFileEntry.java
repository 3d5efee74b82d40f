package com.peldavik.metadata.volume.accounting;

import com.google.protobuf.ByteString;
import com.peldavik.metadata.InodeMetadata;
import com.peldavik.proto.MRCDATAMODEL;

/**
 * One entry of a volume's file id index as a scan hands it to its request handler: the file id,
 * and the inode the entry holds, if any.
 */
public class VolumeFileEntry {

    private final long fileId;
    private final byte[] indexKey;
    private final MRCDATAMODEL.FileIdIndexEntry entry;

    public VolumeFileEntry(long fileId, byte[] indexKey, MRCDATAMODEL.FileIdIndexEntry entry) {
        this.fileId = fileId;
        this.indexKey = indexKey;
        this.entry = entry;
    }

    public long getFileId() {
        return fileId;
    }

    /** The inode of the entry, null if the entry holds no metadata. */
    public InodeMetadata lookupInode(ByteString dbKey, ByteString volumeName) {
        // Entries that hold only links, and a missing entry, give no inode.
        if (entry == null || !entry.hasMetadata()) {
            return null;
        }
        // The index key is handed on with the entry, because the inode is built from both.
        return InodeMetadata.fromFileIdIndexEntry(entry, indexKey, dbKey, volumeName);
    }
}
