/*
 * Completion listener for one asynchronous request. On success it reports the elapsed microseconds
 * to the load generator and asks the worker to issue the next request, so each completion keeps
 * the pipeline filled.
 */
package com.peldavik.metadata.utils;

import com.google.common.base.Stopwatch;
import com.google.protobuf.ByteString;
import com.peldavik.foundation.pbrpc.client.ResponseCallback;
import com.peldavik.foundation.pbrpc.client.RpcControl;

import java.util.concurrent.TimeUnit;

class RequestCompletionCallback implements ResponseCallback {
    final MetadataLoadWorker worker;
    final Stopwatch stopwatch;
    final int fileIndex;
    final ByteString fileName;

    RequestCompletionCallback(MetadataLoadWorker worker, final Stopwatch timer,
            final int fileIndex, final ByteString fileName) {
        this.worker = worker;
        this.stopwatch = timer;
        this.fileIndex = fileIndex;
        this.fileName = fileName;
    }

    @Override
    public void handleResponse(RpcControl control) {
        try {
            // Called for the exception it raises on a failed request; the response itself is
            // unused. On failure the file id is printed for GETATTR and the name for other modes,
            // then the process ends.
            control.getResponse();
            final long elapsed = stopwatch.elapsed(TimeUnit.MICROSECONDS);
            worker.loadGenerator.recordLatency(elapsed);
            worker.issueNextRequest();
        } catch (Exception e) {
            if (worker.mode == OperationType.GETATTR)
                System.err.println("Error for file " + fileIndex);
            else
                System.err.println("Error for file " + fileName);
            e.printStackTrace();
            Runtime.getRuntime().exit(1);
        }
    }
}
