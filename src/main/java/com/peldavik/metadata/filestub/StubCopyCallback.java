package com.peldavik.metadata.filestub;

import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.proto.COPYWORKER;
import com.peldavik.proto.RPC;

/**
 * Result of the copy of one stubbed file: a copy result decides the stub's fate, an error frees
 * the task for the next retry run.
 */
class StubCopyCallback extends Callback<COPYWORKER.CopyResult, RPC.RPCHeader.ErrorResponse> {
    final StubCopyDispatcher dispatcher;
    /**
     * Id of this copy, handed back to the dispatcher with either outcome.
     */
    final long id;
    final StubCopyTask task;
    /**
     * Used only on the error path, passed back with the task to onCopyError.
     */
    final COPYWORKER.CopyLocation fromLocation;

    StubCopyCallback(StubCopyDispatcher dispatcher, long id, StubCopyTask task,
            COPYWORKER.CopyLocation fromLocation) {
        this.dispatcher = dispatcher;
        this.id = id;
        this.task = task;
        this.fromLocation = fromLocation;
    }

    @Override
    public void handle(COPYWORKER.CopyResult copyResult) {
        dispatcher.onCopyFinished(id, task, copyResult);
    }

    @Override
    public void onError(RPC.RPCHeader.ErrorResponse error) {
        dispatcher.onCopyError(error, id, task, fromLocation);
    }
}
