/*
 * Holds one file's rebalance result behind package-private getters: bytes cleared, retry and
 * failure flags, an error message, involved device ids, a correction condition and a storage
 * descriptor.
 */
package com.peldavik.rebalance;

import com.peldavik.proto.FILEDATAMODEL;
import com.peldavik.proto.MRCMANAGEMENT;
import com.peldavik.f.volumeprogress.PlacementEvent;
import com.peldavik.proto.FILEDATAMODEL.FileStorageDescriptor;
import com.peldavik.proto.MRCMANAGEMENT.Condition;

import java.util.HashSet;
import java.util.Set;

/**
 * The result of a file rebalance. The status defaults to
 * REPLICA_SET_POLICY_MISMATCH.
 */
class FileMoveResult {
    long clearedDiskSpace;

    boolean unrecoverable;

    boolean retriable;

    /**
     * Starts as REPLICA_SET_POLICY_MISMATCH, unlike MoveOutcome, which starts as OK.
     */
    PlacementEvent status = PlacementEvent.REPLICA_SET_POLICY_MISMATCH;

    String errorMessage;

    /**
     * Created once and never replaced, so every caller of getDeviceIds gets this same mutable set.
     */
    final Set deviceIds = new HashSet();

    MRCMANAGEMENT.Condition correction;

    FILEDATAMODEL.FileStorageDescriptor storageDescriptor;

    long getClearedDiskSpace() {
        return clearedDiskSpace;
    }

    boolean getUnrecoverable() {
        return unrecoverable;
    }

    boolean getRetriable() {
        return retriable;
    }

    PlacementEvent getStatus() {
        return status;
    }

    String getErrorMessage() {
        return errorMessage;
    }

    Set getDeviceIds() {
        return deviceIds;
    }
    
    boolean hasCorrection() {
        return correction != null;
    }
    
    MRCMANAGEMENT.Condition getCorrection() {
        return correction;
    }
    
    FILEDATAMODEL.FileStorageDescriptor getStorageDescriptor() {
        return storageDescriptor;
    }
}
