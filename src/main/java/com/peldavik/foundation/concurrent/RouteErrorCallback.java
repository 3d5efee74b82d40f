/*
 * Error callback that RpcRouter attaches to each task it submits to a registered executor: onError
 * casts the error to an RPC error response, and handleError sends it back on the original request.
 */
package com.peldavik.foundation.concurrent;

import com.peldavik.foundation.pbrpc.server.RpcServerRequest;
import com.peldavik.proto.RPC;

class RouteErrorCallback extends AbstractCallback {

    final RpcServerRequest call;
    final RpcRouter router;

    RouteErrorCallback(RpcRouter router, RpcServerRequest call) {
        this.router = router;
        this.call = call;
    }

    public void handleError(RPC.RPCHeader.ErrorResponse error) {
        // Only expiry, cancellation or device-not-available are expected here.
        assert AbstractRpcTask.isExpiredOrCancelled(error) || error.getErrorType() == RPC.ErrorType.DEVICE_NOT_AVAILABLE : "unexpected error " + error;

        call.sendErrorResponse(error);
    }

    @Override
    public void onError(Object error) {
        // Any error object that is not an ErrorResponse makes this cast throw ClassCastException.
        handleError((RPC.RPCHeader.ErrorResponse) error);
    }
}
