/*
 * Turns the terminal result of a copy-worker job into success or failure for the listener. Both
 * paths first finish the tracked operation and then report. A FINISHED_COPIED result passes
 * through as success. Every other status becomes a TaskFailure tagged COPY_FILE_DATA, with an
 * error type chosen by the status. A transport-level error is handed to
 * CopyWorkerDispatcher.reportDispatchError.
 */
package com.peldavik.copy;

import com.peldavik.proto.COPYWORKER;
import com.peldavik.proto.RPC;
import com.google.protobuf.TextFormat;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.f.volumeprogress.TrackedOperation;
import com.peldavik.proto.COPYWORKER.CopyResult;
import com.peldavik.proto.RPC.ErrorType;
import com.peldavik.proto.RPC.RPCHeader.ErrorResponse;

class CopyJobCompletionCallback extends Callback<COPYWORKER.CopyResult, RPC.RPCHeader.ErrorResponse> {
    final Callback listener;
    final CopyWorkerDispatcher job;
    /**
     * Tracked operation for this job; it is finished on every path before the listener hears
     * anything.
     */
    final TrackedOperation dispatcher;

    CopyJobCompletionCallback(CopyWorkerDispatcher callback, TrackedOperation dispatcher,
                              Callback listener) {
        this.job = callback;
        this.dispatcher = dispatcher;
        this.listener = listener;
    }

    @Override
    public void handle(COPYWORKER.CopyResult copyResult) {
        dispatcher.finish();

        // Status to error type: CANCELLED gives CANCELLED, FAILED_DO_NOT_RETRY gives IO_ERROR and
        // FINISHED_ENOENT gives ENTITY_NOT_FOUND. FileCopyTask.handleFailure checks for that last
        // type to count the file as needing no action rather than as a copy error.
        switch (copyResult.getCopyStatus()) {
            case FINISHED_COPIED:
                listener.onSuccess(copyResult);
                break;
            case CANCELLED:
                listener.onFailure(new TaskFailure(TaskOperation.COPY_FILE_DATA,
                                       RPC.ErrorType.CANCELLED, "Copy job finished with " +
                                       TextFormat.shortDebugString(copyResult)));
                break;
            case FAILED_DO_NOT_RETRY:
                listener.onFailure(new TaskFailure(TaskOperation.COPY_FILE_DATA,
                                       RPC.ErrorType.IO_ERROR, "Copy job finished with " +
                                       TextFormat.shortDebugString(copyResult)));
                break;
            case FINISHED_ENOENT:
                listener.onFailure(new TaskFailure(TaskOperation.COPY_FILE_DATA,
                                       RPC.ErrorType.ENTITY_NOT_FOUND, "Copy job finished with " +
                                       TextFormat.shortDebugString(copyResult)));
                break;
            // An unknown status is reported to the listener as a failure, so the listener is
            // always completed.
            default:
                listener.onFailure(new TaskFailure(TaskOperation.COPY_FILE_DATA,
                                       RPC.ErrorType.IO_ERROR, "Copy job finished with " +
                                       TextFormat.shortDebugString(copyResult)));
                // The listener is failed before this assertion. With assertions enabled, the
                // failure is therefore delivered before the AssertionError is thrown.
                assert false : "Unexpected terminal result from Copy Dispatcher: " + copyResult;
                break;
        }
    }

    @Override
    public void onError(RPC.RPCHeader.ErrorResponse errorResponse) {
        // Same order as in handle: the tracked operation is finished before the error is reported.
        dispatcher.finish();
        CopyWorkerDispatcher.reportDispatchError(errorResponse, listener);
    }
}
