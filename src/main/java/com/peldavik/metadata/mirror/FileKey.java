/*
 * Identifies a file by volume id and file id for use as a hash key, and carries the file's storage
 * descriptor as extra payload. Equality and hashing use only volumeId and fileId, so two keys that
 * differ only in descriptor are equal.
 */
package com.peldavik.metadata.mirror;

import com.peldavik.proto.FILEDATAMODEL;
import com.peldavik.replication.log.LogSequenceNumber;
import com.peldavik.proto.FILEDATAMODEL.FileStorageDescriptor;

public class FileKey {

    public final LogSequenceNumber volumeId;

    public final long fileId;

    public final FILEDATAMODEL.FileStorageDescriptor storageDescriptor;

    public FileKey(LogSequenceNumber volumeId, long fileId,
            FILEDATAMODEL.FileStorageDescriptor storageDescriptor) {
        // Checked only when assertions are enabled; otherwise an id below 1 is accepted.
        assert fileId >= 1 : "unexpected file ID value: " + fileId;

        this.volumeId = volumeId;
        this.fileId = fileId;
        this.storageDescriptor = storageDescriptor;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof FileKey) {
            FileKey other = (FileKey) obj;
            return volumeId.equals(other.volumeId) && fileId == other.fileId;
        }
        return false;
    }

    @Override
    public int hashCode() {
        // The cast keeps only the low 32 bits of fileId.
        return volumeId.hashCode() ^ ((int) fileId);
    }

    public FILEDATAMODEL.FileStorageDescriptor getFileStorageDescriptor() {
        return storageDescriptor;
    }

}
