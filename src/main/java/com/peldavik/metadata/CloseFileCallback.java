/*
 * Completes an RPC after its asynchronous step. On success the session is committed; on error the
 * session is closed and the error is sent back on the RPC. A failed commit is turned into an error
 * response, and exceptions of any other type propagate out of handle.
 */
package com.peldavik.metadata;

import com.peldavik.database.transaction.RetryableException;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.metadata.volume.AccessSession;
import com.peldavik.proto.RPC.RPCHeader.ErrorResponse;
import com.peldavik.rpc.ErrorResponses;
import com.peldavik.rpc.RpcContext;

class CloseFileCallback extends Callback<Void, ErrorResponse> {
    final AccessSession transaction;
    final RpcContext rpc;
    final MetadataLowLevelService owner;

    CloseFileCallback(MetadataLowLevelService owner, AccessSession transaction, RpcContext rpc) {
        this.owner = owner;
        this.transaction = transaction;
        this.rpc = rpc;
    }

    @Override
    public void handle(Void in) {
        try {
            transaction.commit();
        } catch (Exception e) {
            // the session throws ErrorResponseException and RetryableException undeclared
            if (e instanceof ErrorResponseException) {
                rpc.sendErrorResponse(((ErrorResponseException) e).getErrorResponse());
            } else if (e instanceof RetryableException) {
                // A retryable commit conflict is reported with the empty error response.
                rpc.sendErrorResponse(ErrorResponses.getEmptyResponse());
            } else {
                throw e;
            }
        }
    }

    @Override
    public void onError(ErrorResponse error) {
        // Closed before replying because this path never commits the session.
        transaction.close();
        rpc.sendErrorResponse(error);
    }
}
