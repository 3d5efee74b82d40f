package com.peldavik.maintenance.rpc;

import com.google.protobuf.Message;
import com.peldavik.foundation.pbrpc.client.MessageLookup;

/**
 * Internal callback that reports the current RPC target to the request's stats.
 */
class RequestOwnerCallback implements MessageLookup {
    final AbstractRpcRequest request;

    RequestOwnerCallback(AbstractRpcRequest request) {
        this.request = request;
    }

    /**
     * Used only to record which target the RPC is currently going to; it always returns null, so
     * no message is supplied.
     */
    @Override
    public Message findMessage(String targetName) {
        request.taskStats.setCurrentRpcTarget(targetName);
        return null;
    }
}
