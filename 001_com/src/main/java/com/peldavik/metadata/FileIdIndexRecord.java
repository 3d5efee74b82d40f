package com.peldavik.metadata;

import com.peldavik.proto.FILEDATAMODEL;

import java.util.Collection;
import java.util.Collections;

/**
 * One file of a page read from a volume's file id index, as the scan tasks get it: the file id and,
 * where the page holds them, the inode, its storage descriptor and the time of its last scrub.
 */
public class FileIdIndexRecord {

    private final long fileId;
    private final InodeMetadata node;
    private final FILEDATAMODEL.FileStorageDescriptor descriptor;
    private final long lastScrubTimestampS;

    public FileIdIndexRecord(long fileId) {
        this(fileId, null);
    }

    public FileIdIndexRecord(long fileId, InodeMetadata node) {
        this(fileId, node, FILEDATAMODEL.FileStorageDescriptor.getDefaultInstance(), 0);
    }

    public FileIdIndexRecord(long fileId, InodeMetadata node,
            FILEDATAMODEL.FileStorageDescriptor descriptor, long lastScrubTimestampS) {
        this.fileId = fileId;
        this.node = node;
        this.descriptor = descriptor;
        this.lastScrubTimestampS = lastScrubTimestampS;
    }

    FileIdIndexRecord(OpenFileState state) {
        this(state.getFileId(), state.getNode(), state.getFileStorageDescriptor(), state.getLastScrubTimestampS());
    }

    public long getFileId() {
        return fileId;
    }

    /** The ids of the version overlays of the file's inode; none without an inode. */
    public Collection<Long> getFileIds() {
        return node == null ? Collections.emptyList() : (Collection<Long>) node.getOverlayFileIds();
    }

    public InodeMetadata getNode() {
        return node;
    }

    public FILEDATAMODEL.FileStorageDescriptor getFileStorageDescriptor() {
        return descriptor;
    }

    public long getLastScrubTimestampS() {
        return lastScrubTimestampS;
    }
}
