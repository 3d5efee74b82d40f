/*
 * Mutable record of a file id index cleanup result, filled through package-visible fields. The int
 * fields are read back as counters through getters, and nextStart tells the caller where to
 * resume. isEmpty tests size and isDone tests nextStart, so a result can be non-empty yet done.
 */
package com.peldavik.metadata.cleanup;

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
    /** The file id to continue the file id index cleanup after; 0 once the index is exhausted. */
    long nextStart;


    /**
     * Empty means only that size is zero, whatever the counters or nextStart hold.
     */
    public boolean isEmpty() {
        return size == 0;
    }


    /**
     * Getters read fields whose names differ from the counter they report. For example
     * getUntreatedCount returns accessTime and getCopyFileTombstoneCount returns modifyTime, so
     * whoever fills this object must write each count into the field its getter reads.
     */
    public int getProcessedCount() {
        return objectId;
    }


    public int getDeletedCount() {
        return parentId;
    }


    public int getMultiLinkFileCount() {
        return linkCount;
    }


    public int getSingleLinkFileCount() {
        return ownerId;
    }


    public int getSingleLinkRepairedCount() {
        return groupId;
    }


    public int getOrphanedFileCount() {
        return modeBits;
    }


    public int getUnderlayVersionCount() {
        return uidValue;
    }


    public int getDiscardedVersionCount() {
        return gidValue;
    }


    public int getCopyFileTombstoneCount() {
        return modifyTime;
    }


    public int getUntreatedCount() {
        return accessTime;
    }


    public int getLayoutsCorrectedCount() {
        return flags;
    }


    public long getSize() {
        return size;
    }


    public long getNextStart() {
        return nextStart;
    }


    public boolean isDone() {
        return nextStart == 0;
    }

}
