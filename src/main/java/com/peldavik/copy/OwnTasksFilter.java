package com.peldavik.copy;

import com.peldavik.proto.RPC;

/**
 * Retry strategy of an {@link ExternalCopyTask}: which errors of a request to an external storage
 * location are retried (with backoff) instead of failing the task.
 */
interface OwnTasksFilter {

    /**
     * True retries the request with backoff; false fails the task.
     */
    boolean shouldRetry(RPC.RPCHeader.ErrorResponse error);
}
