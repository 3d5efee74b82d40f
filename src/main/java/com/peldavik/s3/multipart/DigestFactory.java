package com.peldavik.s3.multipart;

import java.util.concurrent.Executor;

/**
 * Creates the state that computes an upload's MD5 on the worker pool.
 */
public class DigestFactory {
    private final Executor executor;

    public DigestFactory(Executor executor) {
        this.executor = executor;
    }

    /**
     * Each call gives a fresh digest; all of them run on the same executor.
     */
    DigestState create(long length) {
        return new DigestState(executor);
    }
}
