/*
 * Callback given to each request that ExternalCopyTask.run starts. Responses pass straight to the
 * task's completion callback. Errors either schedule a retry or fail the task, as the task's
 * strategy decides.
 */
package com.peldavik.copy;

import com.peldavik.proto.RPC;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.http.BufferedResponse;
import com.peldavik.proto.RPC.ErrorType;
import com.peldavik.proto.RPC.RPCHeader.ErrorResponse;

class RetryCallback extends Callback {

    final ExternalCopyTask task;

    RetryCallback(final ExternalCopyTask copyTask) {
        task = copyTask;
    }

    public void onResponse(final BufferedResponse response) {
        // Every response is counted as a request whatever its status; status checks are left to
        // the completion callback.
        ExternalCopyTask.otherRequestsMetric.increment("url=" + task.getBucketUrl());
        task.completionCallback.onSuccess(response);
    }

    public void handleError(RPC.RPCHeader.ErrorResponse errorResponse) {
        if (errorResponse.getErrorType() != RPC.ErrorType.NETWORK_ERROR) {
            ExternalCopyTask.otherRequestsMetric.increment("url=" + task.getBucketUrl());
        }
        if (task.strategy.shouldRetry(errorResponse)) {
            task.scheduleRetry(errorResponse);
        } else {
            task.completionCallback.onFailure(errorResponse);
        }
    }

    @Override
    public void handle(final Object result) {
        onResponse((BufferedResponse) result);
    }

    @Override
    public void onError(final Object error) {
        handleError((RPC.RPCHeader.ErrorResponse) error);
    }
}
