/*
 * Handles the outcome of one request sent by a LocalRequestLimiter, always calling markCompleted
 * first; a repeated response only drains the backlog. Success or a non-retryable error releases
 * the slot, drains the backlog, then passes the result to the delegate, while a retryable error
 * puts the request back in the backlog without telling the delegate.
 */
package com.peldavik.maintenance.rpc;

import com.peldavik.proto.RPC;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.proto.RPC.POSIXErrno;
import com.peldavik.proto.RPC.RPCHeader.ErrorResponse;

/**
 * Callback for a request sent to the local data service. Once the response
 * arrives, the request is either released or put back into the backlog of
 * its {@link LocalRequestLimiter}.
 */
class LocalRequestCallback extends Callback {

    final RpcRequest request;

    final Callback delegate;

    final LocalRequestLimiter owner;

    LocalRequestCallback(LocalRequestLimiter owner,
            RpcRequest request, Callback delegate) {
        this.owner = owner;
        this.request = request;
        this.delegate = delegate;
    }

    @Override
    public void handle(Object response) {
        if (!request.markCompleted()) {
            owner.drainBacklog();
            return;
        }
        owner.releaseRequest(request);
        owner.drainBacklog();
        delegate.onSuccess(response);
    }

    public void onErrorResponse(RPC.RPCHeader.ErrorResponse error) {
        if (!request.markCompleted()) {
            owner.drainBacklog();
            return;
        }

        // A TIMEOUT, or an EAGAIN errno with any error type, is retried; backlogRequest raises the
        // penalty so the request sorts later among equal priorities.
        if (LocalRequestLimiter.RETRYABLE_ERRORS.contains(error.getErrorType())
                || error.getPosixErrno() == RPC.POSIXErrno.POSIX_ERROR_EAGAIN) {
            owner.backlogRequest(request);
            owner.drainBacklog();
        } else {
            owner.releaseRequest(request);
            owner.drainBacklog();
            delegate.onFailure(error);
        }
    }

    @Override
    public void onError(Object error) {
        onErrorResponse((RPC.RPCHeader.ErrorResponse) error);
    }

}
