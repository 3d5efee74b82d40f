/*
 * Sits between the RPC reply adapter and the caller's callback for merges. Success values pass
 * through unchanged. An error response of type ERRNO carrying POSIX_ERROR_ESTALE is replaced by
 * MaintenanceDispatcher.ERR_TRUNCATE_EPOCH_MISMATCH, and every other error is forwarded as
 * received.
 */
package com.peldavik.maintenance;

import com.peldavik.proto.RPC;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.proto.RPC.ErrorType;
import com.peldavik.proto.RPC.POSIXErrno;
import com.peldavik.proto.RPC.RPCHeader.ErrorResponse;

class MergeUnderlayCallback extends Callback {
    final Callback downstream;
    final MaintenanceDispatcher owner;

    MergeUnderlayCallback(MaintenanceDispatcher owner,
            Callback callback) {
        this.owner = owner;
        this.downstream = callback;
    }

    public void forwardSuccess(Void result) {
        downstream.onSuccess(result);
    }

    public void forwardErrorResponse(RPC.RPCHeader.ErrorResponse response) {
        // Both conditions must hold; an ESTALE code under any other error type is forwarded
        // unchanged.
        if (response.getErrorType() == RPC.ErrorType.ERRNO) {
            if (response.getPosixErrno() == RPC.POSIXErrno.POSIX_ERROR_ESTALE) {
                downstream.onFailure(MaintenanceDispatcher.ERR_TRUNCATE_EPOCH_MISMATCH);
                return;
            }
        }
        downstream.onFailure(response);
    }

    @Override
    public void handle(Object result) {
        // The cast matches what VoidResponseCallback reports, which is always null.
        forwardSuccess((Void) result);
    }

    @Override
    public void onError(Object error) {
        forwardErrorResponse((RPC.RPCHeader.ErrorResponse) error);
    }
}
