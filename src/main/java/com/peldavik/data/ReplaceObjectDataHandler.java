/*
 * Bridges a ResponseSink write result to a plain Callback for replacing one object's data. Success
 * calls onSuccess(null); failure logs a warning with the object id, then calls onFailure with the
 * error response.
 */
package com.peldavik.data;

import com.peldavik.data.buffer.WriteResult;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.foundation.concurrent.ExecutionPolicy;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.proto.RPC;

class ReplaceObjectDataHandler extends ResponseSink {

    final StorageServiceManagementImpl service;
    final Callback callback;
    /**
     * Used only in the failure log message.
     */
    final long objectId;

    ReplaceObjectDataHandler(StorageServiceManagementImpl service, Callback callback, long objectId) {
        this.service = service;
        this.callback = callback;
        this.objectId = objectId;
    }

    public void onWritten(WriteResult writeResult, ExecutionPolicy executionPolicy) {
        assert executionPolicy.isShared();
        // The WriteResult is dropped, so callers learn only that the write succeeded.
        callback.onSuccess(null);
    }

    @Override
    public void deliverError(RPC.RPCHeader.ErrorResponse error, ExecutionPolicy executionPolicy) {
        Logging.logMessage(Logging.LEVEL_WARN, this, "Writing replacement object data for object %d failed because %s", objectId, error);
        callback.onFailure(error);
    }

    @Override
    public void deliver(Object result, ExecutionPolicy executionPolicy) {
        onWritten((WriteResult)result, executionPolicy);
    }
}
