package com.peldavik.metadata.volume.index;

import com.google.protobuf.ByteString;
import com.peldavik.metadata.InodeMetadata;
import com.peldavik.metadata.index.table.FileIdKeys;
import com.peldavik.proto.MRCDATAMODEL;

/**
 * One entry of the file id index as a cursor returns it: the key (the file id) and the stored
 * FileIdIndexEntry.
 */
public class FileIdEntry {

    private final byte[] key;
    private final MRCDATAMODEL.FileIdIndexEntry indexEntry;

    public FileIdEntry(byte[] key, MRCDATAMODEL.FileIdIndexEntry indexEntry) {
        this.key = key;
        this.indexEntry = indexEntry;
    }

    public long getFileId() {
        return FileIdKeys.fromKey(key);
    }

    public byte[] getKey() {
        // Returns the held array itself, not a copy.
        return key;
    }

    public MRCDATAMODEL.FileIdIndexEntry getIndexEntry() {
        return indexEntry;
    }

    /** The inode the entry holds, in the given volume; null when it holds only the links. */
    public InodeMetadata lookupFile(ByteString volumeUuid, ByteString volumeName) {
        // The entry must not be null here, unlike in VolumeFileEntry.
        return !indexEntry.hasMetadata() ? null : InodeMetadata.fromFileIdIndexEntry(indexEntry, key, volumeUuid, volumeName);
    }
}
