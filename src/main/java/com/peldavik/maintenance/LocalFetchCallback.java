/*
 * Completion handler for one local deletion in a ChunkFetchDispatcher chain. On a result it
 * updates the shared FetchState and starts the next item with the remaining list. On an error it
 * passes the error to the final callback, which ends the chain with the rest of the list
 * unprocessed.
 */
package com.peldavik.maintenance;

import com.peldavik.proto.RPC;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.f.scrub.OperationResult;
import com.peldavik.metadata.ops.ForgottenFile;
import com.peldavik.proto.RPC.RPCHeader.ErrorResponse;

import java.util.List;

class LocalFetchCallback extends Callback {

    final ChunkFetchDispatcher dispatcher;

    LocalFetchCallback(
                ChunkFetchDispatcher dispatcher,
                FetchState state,
                ForgottenFile chunk,
                List remainingChunks,
                boolean allowDuplicate,
                Callback callback) {
        super();
        this.dispatcher = dispatcher;
        this.state = state;
        this.chunk = chunk;
        this.remainingChunks = remainingChunks;
        this.allowDuplicate = allowDuplicate;
        this.callback = callback;
    }

    public void handleResult(OperationResult result) {
        // With no failures, the item's physical byte count is added. With any failure, those bytes
        // are not counted and the devices from the result are collected instead. In both cases the
        // chain continues.
        if (result.getFailureCount() <= 0) {
            state.bytesFetched += chunk.getPhysicalBytes();
        } else {
            state.fetchedItems.addAll(result.getDevices());
        }
        dispatcher.fetchChunks(remainingChunks, allowDuplicate, state, callback);
    }

    public void handleError(RPC.RPCHeader.ErrorResponse e) {
        callback.onFailure(e);
    }

    @Override
    public void handle(Object result) {
        handleResult((OperationResult) result);
    }

    @Override
    public void onError(Object e) {
        handleError((RPC.RPCHeader.ErrorResponse) e);
    }

    final FetchState state;
    final ForgottenFile chunk;
    final List remainingChunks;
    final boolean allowDuplicate;
    final Callback callback;
}
