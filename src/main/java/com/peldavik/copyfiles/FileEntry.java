package com.peldavik.copyfiles;

import com.google.protobuf.ByteString;
import com.peldavik.metadata.FileType;
import com.peldavik.metadata.InodeMetadata;
import com.peldavik.proto.MRCDATAMODEL;
import com.peldavik.proto.MRCEXTENDED.Metadata;

/**
 * An object listed in an S3 bucket, to be copied into a Peldavik volume. It has a key (its path),
 * a size and a modification time, but no Peldavik metadata: asking for that is an error.
 */
public class FileEntry implements FileInfo {
    private final ByteString objectName;
    private final long size;
    private final long lastModifiedMs;

    public FileEntry(String key, long size, long lastModifiedMs) {
        this.objectName = ByteString.copyFromUtf8(key);
        this.size = size;
        this.lastModifiedMs = lastModifiedMs;
    }

    /** A key ending with '/' stands for a directory. */
    @Override
    public FileType getStorageInfo() {
        return objectName.endsWith(ByteString.copyFromUtf8("/")) ? FileType.DIRECTORY : FileType.FILE;
    }

    @Override
    public long getFileId() {
        throw new UnsupportedOperationException("S3 object " + this + " has no file id");
    }

    @Override
    public long getDirectoryId() {
        throw new UnsupportedOperationException("S3 object " + this + " has no directory id");
    }

    @Override
    public ByteString getObjectName() {
        return objectName;
    }

    @Override
    public long getParentId() {
        throw new UnsupportedOperationException("S3 object " + this + " has no parent id");
    }

    /** The last component of the key. */
    @Override
    public ByteString getName() {
        String key = objectName.toStringUtf8();
        if (key.endsWith("/")) {
            key = key.substring(0, key.length() - 1);
        }
        return ByteString.copyFromUtf8(key.substring(key.lastIndexOf('/') + 1));
    }

    @Override
    public InodeMetadata getFileStatus() {
        throw new UnsupportedOperationException("S3 object " + this + " has no file metadata");
    }

    @Override
    public Metadata.Builder toBuilder() {
        throw new UnsupportedOperationException("S3 object " + this + " has no file metadata");
    }

    /** The key a resumed listing continues after. */
    @Override
    public byte[] getHash() {
        return objectName.toByteArray();
    }

    @Override
    public boolean isLocked() {
        return false;
    }

    @Override
    public long size() {
        return size;
    }

    @Override
    public boolean isTruncated() {
        return false;
    }

    @Override
    public MRCDATAMODEL.FileLayout getFileLayout() {
        return null;
    }

    public long getLastModifiedMs() {
        return lastModifiedMs;
    }

    @Override
    public String toString() {
        return "FileEntry(" + objectName.toStringUtf8() + ", " + size + " bytes)";
    }
}
