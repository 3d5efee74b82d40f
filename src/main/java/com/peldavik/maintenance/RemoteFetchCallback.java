/*
 * Completion handler for one remote deletion in a ChunkFetchDispatcher chain. On success it adds
 * the item's remote stub size to the shared FetchState and calls fetchChunks with the remaining
 * list. On error it hands the error to the final callback, which ends the chain with the rest of
 * the list unprocessed.
 */
package com.peldavik.maintenance;

import com.peldavik.proto.RPC;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.metadata.ops.ForgottenFile;
import com.peldavik.proto.RPC.RPCHeader.ErrorResponse;

import java.util.List;

class RemoteFetchCallback extends Callback {

    final ChunkFetchDispatcher dispatcher;

    RemoteFetchCallback(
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

    public void handleSuccess(Void ignored) {
        // The success value carries nothing; only the item's stub size is counted, whereas the
        // local path counts physical bytes.
        state.bytesFetched += chunk.getRemoteStubSize();
        dispatcher.fetchChunks(remainingChunks, allowDuplicate, state, callback);
    }

    public void handleError(RPC.RPCHeader.ErrorResponse e) {
        callback.onFailure(e);
    }

    @Override
    public void handle(Object result) {
        handleSuccess((Void) result);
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
