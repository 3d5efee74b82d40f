package com.peldavik.maintenance.rpc;

import com.peldavik.foundation.concurrent.Callback;

/**
 * Source of files for a {@link FileProcessingPool}; files are requested in
 * batches.
 */
public interface FileRequestSink {

    /**
     * The callback receives the next batch of at most 'limit' files.
     */
    public void requestFiles(int limit, Callback sink);

    /**
     * Defaults to no delay.
     */
    default long getMinimumDelay() {
        return 0L;
    }
}
