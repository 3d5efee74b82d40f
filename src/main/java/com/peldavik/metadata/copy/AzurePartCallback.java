/*
 * Wraps the callback of one Azure block job. A successful result passes through onPartUploaded,
 * which records the block's part id in the owner's blockIds, the set committed later as the block
 * list, and then forwards the result. An out-of-range id, or an error, fails the downstream
 * callback instead.
 */
package com.peldavik.metadata.copy;

import com.peldavik.proto.COPYWORKER;
import com.peldavik.proto.RPC;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.proto.COPYWORKER.CopyResult;
import com.peldavik.proto.RPC.RPCHeader.ErrorResponse;
import com.peldavik.rpc.ErrorResponses;

class AzurePartCallback extends Callback {
    final AzureBlockUpload owner;
    final Callback downstream;
    AzurePartCallback(AzureBlockUpload upload, Callback next) {
        owner=upload;
        downstream=next;
    }
    public void reportError(RPC.RPCHeader.ErrorResponse error) {
        downstream.onFailure(error);
    }
    /**
     * Accepts only ids in 0..49999, the same range as MAX_BLOCK_INDEX. Any other id fails this
     * part instead of being committed. Duplicate ids collapse in the set.
     */
    public void onPartUploaded(COPYWORKER.CopyResult result) {
        if (result.getAzurePartId() >= 0
                && result.getAzurePartId() <= 49999) {
            // The id is stored before success is reported downstream, so whatever runs on that
            // success already finds it in blockIds.
            owner.blockIds.add(result.getAzurePartId());
            downstream.onSuccess(result);
        } else {
            downstream.onFailure(ErrorResponses.invalidArguments(
                    "Unexpected Azure part upload response (part number: "
                            + result.getAzurePartId() + ")"));
        }
    }
    @Override
    public void handle(Object result) {
        // A result that is not a CopyResult throws ClassCastException here.
        onPartUploaded((COPYWORKER.CopyResult) result);
    }
    @Override
    public void onError(Object error) {
        reportError((RPC.RPCHeader.ErrorResponse) error);
    }
}
