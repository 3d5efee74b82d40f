/*
 * Collects the results of one placement-verification call into a shared ListingBatch. The listener
 * whose results complete the batch passes the gathered list, wrapped read-only, to the caller's
 * callback. Errors go straight to that callback's failure path.
 */
package com.peldavik.maintenance;

import com.peldavik.proto.RPC;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.proto.RPC.RPCHeader.ErrorResponse;

import java.util.Collection;
import java.util.Collections;

class BatchListener extends Callback {
    final ListingBatch batch;
    final Callback callback;
    final FileRebalanceRun owner;

    BatchListener(FileRebalanceRun rebalanceRun, ListingBatch batch, Callback callback) {
        this.owner = rebalanceRun;
        this.batch = batch;
        this.callback = callback;
    }

    public void onResults(Collection placementEntries) {
        if (batch.addResults(placementEntries)) {
            callback.onSuccess(Collections.unmodifiableList(batch.results));
        }
    }

    public void onErrorResponse(RPC.RPCHeader.ErrorResponse errorResponse) {
        // An error does not count down the batch, so once any group fails the batch never
        // completes and onSuccess is not sent.
        callback.onFailure(errorResponse);
    }

    @Override
    public void handle(Object result) {
        this.onResults((Collection) result);
    }

    @Override
    public void onError(Object errorResponse) {
        this.onErrorResponse((RPC.RPCHeader.ErrorResponse) errorResponse);
    }
}
