/*
 * Creates each pool worker, handing it the shared queue, request tracker and active-worker
 * counter.
 */
package com.peldavik.rpc.server;

import com.peldavik.foundation.concurrent.Takeable;
import com.peldavik.foundation.concurrent.TrackedExecutor;
import com.peldavik.metrics.Counter;

interface WorkerFactory {
    public RequestWorker createWorker(Takeable queue, TrackedExecutor executor, Counter
            activeWorkerCounter);
}
