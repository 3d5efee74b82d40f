/*
 * Read-only view of a file used by the copy code: ids of the file, its directory and parent, its
 * names, inode metadata, hash, lock and truncation flags, size and layout, plus a builder for its
 * metadata.
 */
package com.peldavik.copyfiles;

import com.google.protobuf.ByteString;
import com.peldavik.metadata.FileType;
import com.peldavik.metadata.InodeMetadata;
import com.peldavik.proto.MRCDATAMODEL;
import com.peldavik.proto.MRCEXTENDED.Metadata;

public interface FileInfo {
    FileType getStorageInfo();

    long getFileId();

    long getDirectoryId();

    ByteString getObjectName();

    long getParentId();

    ByteString getName();

    InodeMetadata getFileStatus();

    Metadata.Builder toBuilder();

    byte[] getHash();

    boolean isLocked();

    long size();

    boolean isTruncated();

    MRCDATAMODEL.FileLayout getFileLayout();
}
