package com.peldavik.maintenance.rpc;

import com.peldavik.proto.RPC;
import com.peldavik.maintenance.MaintenanceTaskExecutor;
import com.peldavik.foundation.PBRPCException;
import com.peldavik.foundation.pbrpc.client.ResponseCallback;
import com.peldavik.foundation.pbrpc.client.RpcControl;
import com.peldavik.proto.RPC.RPCHeader.ErrorResponse;

/**
 * Response handler that does the bookkeeping of a request and then invokes
 * the wrapped handler. Requests that failed with an overload error are
 * handed back to the request limiter instead.
 */
class ResponseHandler implements ResponseCallback {
    final AbstractRpcRequest request;
    final ResponseCallback next;

    ResponseHandler(AbstractRpcRequest rpcRequest, ResponseCallback channel) {
        request = rpcRequest;
        next = channel;
    }

    /**
     * The timer is stopped before the error check, so a request handed back on overload can be
     * timed again when it is resent.
     */
    @Override
    public void handleResponse(RpcControl control) {
        MaintenanceTaskExecutor.checkMaintenanceThread();

        request.markFinished();

        RPC.RPCHeader.ErrorResponse error = null;
        try {
            control.getResponse();
        } catch (PBRPCException e) {
            error = e.getErrorResponse();
        }

        // An overload error gives the request back to the limiter without unregistering it or
        // calling the wrapped handler, so it can be resent later.
        if (error != null && request.getOverloadErrors().contains(error.getErrorType())) {
            request.requestLimiter.failRequest(request.self(), error.getErrorType());
            return;
        }

        // The limiter slot is released and tracking ends before the wrapped handler runs.
        request.requestLimiter.complete(request.self());
        request.registry.unregister(request.self());

        request.taskStats.finish();

        // Proceed to the wrapped response handler.
        next.handleResponse(control);
    }
}
