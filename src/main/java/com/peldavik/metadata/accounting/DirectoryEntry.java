/*
 * Immutable holder that pairs a directory entry's parent ID and file name with its inode metadata.
 * The constructor is protected, so instances come from this package or from subclasses. Each
 * getter returns the stored reference.
 */
package com.peldavik.metadata.accounting;

import com.google.protobuf.ByteString;
import com.peldavik.metadata.InodeMetadata;

/**
 * Holds the parent ID, the file name and the metadata of a directory entry.
 */
public class DirectoryEntry {
    private final long parentId;
    private final ByteString fileName;
    private final InodeMetadata metadata;

    protected DirectoryEntry(final long parentId, final ByteString fileName, final InodeMetadata metadata) {
        this.parentId = parentId;
        this.fileName = fileName;
        this.metadata = metadata;
    }

    public long getParentId() {
        return parentId;
    }

    public ByteString getFileName() {
        return fileName;
    }

    public InodeMetadata getMetadata() {
        return metadata;
    }
}
