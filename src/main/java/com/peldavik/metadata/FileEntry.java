package com.peldavik.metadata;

import com.google.protobuf.ByteString;
import com.peldavik.maintenance.rpc.CorrectionEvent;
import com.peldavik.proto.MRCMANAGEMENT;

/**
 * One directory entry of a volume listed by key (a page of {@link ListOperationTask}), with the
 * condition it was listed for: its parent, name, file id, type and size. Ordered by its index key.
 */
public class FileEntry implements CorrectionEvent {

    private final ByteArrayKey key;
    private final long parentId;
    private final ByteString fileName;
    private final long fileId;
    private final FileType type;
    private final long sizeInBytes;
    private final MRCMANAGEMENT.Condition condition;

    public FileEntry(byte[] key, long parentId, ByteString fileName, long fileId, FileType type,
            long sizeInBytes, MRCMANAGEMENT.Condition condition) {
        this.key = new ByteArrayKey(key);
        this.parentId = parentId;
        this.fileName = fileName;
        this.fileId = fileId;
        this.type = type;
        this.sizeInBytes = sizeInBytes;
        this.condition = condition;
    }

    public ByteArrayKey getKey() {
        return key;
    }

    @Override
    public Comparable getSortKey() {
        return key;
    }

    public long getParentId() {
        return parentId;
    }

    public ByteString getFileName() {
        return fileName;
    }

    public long getFileId() {
        return fileId;
    }

    public FileType getType() {
        return type;
    }

    public long getSizeInBytes() {
        return sizeInBytes;
    }

    public MRCMANAGEMENT.Condition getCondition() {
        return condition;
    }

    @Override
    public String toString() {
        return type + " " + parentId + "/" + fileName.toStringUtf8() + " (" + fileId + ", " + condition + ")";
    }
}
