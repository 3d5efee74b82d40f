/*
 * Holds a storage descriptor with a size and truncate epoch, all set once at construction and
 * exposed through getters.
 */
package com.peldavik.metadata;

import com.peldavik.proto.FILEDATAMODEL;

public class TruncateInfo {
    private final FILEDATAMODEL.FileStorageDescriptor descriptor;
    private final long size;
    private final long truncateEpoch;

    /**
     * Package-private, so only code in this package builds instances.
     */
    TruncateInfo(FILEDATAMODEL.FileStorageDescriptor descriptor, long size, long truncateEpoch) {
        this.descriptor = descriptor;
        this.size = size;
        this.truncateEpoch = truncateEpoch;
    }
    public FILEDATAMODEL.FileStorageDescriptor getFileStorageDescriptor() { return descriptor; }
    public long getSize() { return size; }
    public long getTruncateEpoch() { return truncateEpoch; }
}
