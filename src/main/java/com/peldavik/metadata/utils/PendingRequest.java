/*
 * Holds the future for one batched request and the stopwatch that times it; runBatch awaits the
 * future and reads the stopwatch.
 */
package com.peldavik.metadata.utils;

import com.google.common.base.Stopwatch;
import com.peldavik.rpc.RpcFuture;

class PendingRequest {
    final MetadataLoadWorker worker;
    final RpcFuture rpcControl;
    Stopwatch stopwatch;

    PendingRequest(MetadataLoadWorker worker) {
        this.worker = worker;
        this.rpcControl = RpcFuture.createDefault();
    }

    void startTimer() {
        stopwatch = Stopwatch.createStarted();
    }
}
