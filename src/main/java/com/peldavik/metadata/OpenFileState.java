/*
 * Mutable per-file state keyed by a fixed file id. It covers the open response, condition, inode,
 * storage descriptor, waiters, maintenance timestamps and volume reference. Package code writes
 * the fields directly and public getters only read them.
 */
package com.peldavik.metadata;

import com.google.protobuf.ByteString;
import com.peldavik.proto.FILEDATAMODEL;
import com.peldavik.proto.MRCLOWLEVEL;
import com.peldavik.proto.MRCMANAGEMENT;

import java.util.ArrayList;
import java.util.List;

public class OpenFileState {
    private final long fileId;
    MRCLOWLEVEL.openResponse openResponse;
    MRCMANAGEMENT.Condition condition;
    InodeMetadata node;
    FILEDATAMODEL.FileStorageDescriptor descriptor;
    /**
     * Raw List; its element type is not fixed here.
     */
    List waiters;

    long lastScrubTimestampS;
    long convertedEncryptedEcBlocksOfZeroesTimestampsMs;
    /** The volume, path and layout version of the file, as the maintenance tasks get it (VolumeRef). */
    ByteString volumeId = ByteString.EMPTY;
    ByteString path = ByteString.EMPTY;
    long version;

    /**
     * Starts with condition OK, the default storage descriptor and an empty waiter list.
     * openResponse and node stay null and the numeric fields zero until package code sets them.
     */
    OpenFileState(long fileId) {
        this.fileId = fileId;
        condition = MRCMANAGEMENT.Condition.OK;
        descriptor = FILEDATAMODEL.FileStorageDescriptor.getDefaultInstance();
        waiters = new ArrayList();
    }

    public MRCLOWLEVEL.openResponse getOpenResponse() {
        return openResponse;
    }

    public MRCMANAGEMENT.Condition getCondition() {
        return condition;
    }

    public long getFileId() {
        return fileId;
    }

    public InodeMetadata getNode() {
        return node;
    }

    public FILEDATAMODEL.FileStorageDescriptor getFileStorageDescriptor() {
        return descriptor;
    }

    public List getWaiters() {
        // Returns the live list, not a copy, so a caller's changes are visible through this state.
        return waiters;
    }

    public long getLastScrubTimestampS() {
        return lastScrubTimestampS;
    }

    public long getConvertedEncryptedEcBlocksOfZeroesTimestampsMs() {
        return convertedEncryptedEcBlocksOfZeroesTimestampsMs;
    }
}
