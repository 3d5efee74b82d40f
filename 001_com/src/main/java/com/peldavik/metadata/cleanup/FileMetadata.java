package com.peldavik.metadata.cleanup;

/**
 * Mutable fields filled in by code in the same package; no constructor sets them.
 */
public
class FileMetadata {

    long size;
    int objectId;
    int parentId;
    int ownerId;
    int groupId;
    int linkCount;
    int modeBits;
    int uidValue;
    int gidValue;
    int accessTime;
    int modifyTime;
    int flags;


    /**
     * Emptiness is judged by size alone, so a zero-size entry with other fields set still counts
     * as empty.
     */
    public boolean isEmpty() {
        return size == 0;
    }


    public int getObjectId() {
        return objectId;
    }


    public int getParentId() {
        return parentId;
    }


    public int getLinkCount() {
        return linkCount;
    }


    public int getOwnerId() {
        return ownerId;
    }


    public int getGroupId() {
        return groupId;
    }


    public int getModeBits() {
        return modeBits;
    }


    public int getUidValue() {
        return uidValue;
    }


    public int getGidValue() {
        return gidValue;
    }


    public int getModifyTime() {
        return modifyTime;
    }


    public int getAccessTime() {
        return accessTime;
    }


    public int getFlags() {
        return flags;
    }


    public long getSize() {
        return size;
    }

}
