/*
 * Holds the identity, size, condition and type of one file correction, all fixed at construction,
 * and exposes its byte key through getSortKey as the CorrectionEvent sort key, with plain getters
 * for the other fields.
 */
package com.peldavik.metadata;

import com.google.protobuf.ByteString;
import com.peldavik.maintenance.rpc.CorrectionEvent;
import com.peldavik.proto.MRCMANAGEMENT;

/**
 * Immutable correction event. Its key wraps the given byte array without copying it.
 */
public class CorrectionRecord implements CorrectionEvent {

    private final ByteArrayKey key;
    private final long fileId;
    private final ByteString fileName;
    private final long parentId;
    private final long sizeInBytes;
    private final MRCMANAGEMENT.Condition condition;
    private final FileType type;

    /**
     * Package-private, so only code in com.peldavik.metadata can build records. No argument is
     * checked, so a null name or condition is stored as given.
     */
    CorrectionRecord(
            byte[] key, long fileId, ByteString fileName,
            long parentId, long sizeInBytes,
            MRCMANAGEMENT.Condition condition,
            FileType type) {
        this.fileId = fileId;
        this.fileName = fileName;
        this.parentId = parentId;
        this.sizeInBytes = sizeInBytes;
        this.condition = condition;
        this.type = type;
        // The key is wrapped last, but no other field depends on it.
        this.key = new ByteArrayKey(key);
    }

    /**
     * Returns the same ByteArrayKey instance on every call rather than a new wrapper.
     */
    @Override
    public ByteArrayKey getSortKey() {
        return key;
    }

    public MRCMANAGEMENT.Condition getCondition() {
        return condition;
    }
    public ByteString getFileName() {
        return fileName;
    }
    public long getParentId() {
        return parentId;
    }
    public long getFileId() {
        return fileId;
    }
    public long getSizeInBytes() {
        return sizeInBytes;
    }
    public FileType getType() {
        return type;
    }
}
