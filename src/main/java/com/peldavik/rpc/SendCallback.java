/*
 * Callback that RetryingRpcRequest hands to its channel for each attempt. A resolved Endpoint
 * leads to sendAttempt, while a resolution error either restarts the attempt or goes into the
 * owner's error handling.
 */
package com.peldavik.rpc;

import com.google.protobuf.Message;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.foundation.pbrpc.client.MessageLookup;
import com.peldavik.proto.RPC.RPCHeader.ErrorResponse;

class SendCallback extends Callback
{
    SendCallback(RetryingRpcRequest owner)
    {
        this.owner = owner;
    }

    public void onTargetResolved(Endpoint from)
    {
        MessageLookup lookup;
        Message req;
        // If the control's status listener has a message for the target description, that message
        // replaces the owner's request for this attempt and later ones.
        if ((lookup = owner.control.getStatusListener()) != null
                && (req = lookup.findMessage(owner.target.describeTarget())) != null) {
            owner.request = req;
        }
        owner.sendAttempt(from);
    }

    public void onTargetError(ErrorResponse errorResponse)
    {
        // Checked by identity against the shared concurrentModificationError; in that case the
        // attempt is restarted at once without being recorded as an error.
        if (errorResponse == ResolvingTarget.concurrentModificationError) {
            owner.retryNow();
        } else {
            // The buffers stay with the owner, which may still retry with them and frees them
            // once the request has finished.
            owner.onError(null, errorResponse.getErrorType(), errorResponse.getErrorMessage());
        }
    }

    @Override
    public void handle(Object result)
    {
        onTargetResolved((Endpoint) result);
    }

    @Override
    public void onError(Object error)
    {
        onTargetError((ErrorResponse) error);
    }

    final RetryingRpcRequest owner;
}
