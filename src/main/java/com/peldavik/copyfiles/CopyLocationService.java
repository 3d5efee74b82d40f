/*
 * Declares the operations a copy location offers for per-file copying and temp file handling;
 * every method but getCopyLocation returns void and reports through a Callback, while
 * getCopyLocation answers directly.
 */
package com.peldavik.copyfiles;

import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.proto.COPYWORKER;

/**
 * Operations that a copy location offers for per-file copying and temp file handling.
 */
public interface CopyLocationService {
    void copyFileById(long fileId, Callback callback);

    void reset(Callback callback);

    COPYWORKER.CopyLocation getCopyLocation(FileInfo fileInfoRef);

    /**
     * Callers must handle two failure paths here: an ErrorResponseException thrown at call time,
     * and whatever the callback reports.
     */
    void setReplicationFactor(FileInfo fileInfoRef, int replicationFactor, Callback callback) throws ErrorResponseException;

    void fetchMetadata(FileInfo fileInfoRef, Callback callback);

    void deleteFile(FileInfo fileInfoRef, Callback callback);

    void lookupVolumeConnection(int volumeConnectionId, Callback callback);
}
