package com.peldavik.s3.multipart;

import com.peldavik.client.ChunkedWriter;

import java.util.concurrent.Executor;

/**
 * Creates the state that writes an upload's body into its file, on the I/O worker pool.
 */
public class StateFactory {
    private final Executor ioExecutor;

    public StateFactory(Executor ioExecutor) {
        this.ioExecutor = ioExecutor;
    }

    /**
     * Each call makes a new state, and all of them share the one executor.
     */
    UploadState create(ChunkedWriter writer, long length) {
        return new UploadState(writer, length, ioExecutor);
    }
}
