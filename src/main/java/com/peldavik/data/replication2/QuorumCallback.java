/*
 * Ties one remote call to its QuorumCollector. A successful Message completes the collector
 * through completeWithMessage, after which later responses are ignored. An ErrorResponse is
 * recorded against this callback's target and counted toward the quorum. handle and onError only
 * cast the untyped value before routing it, so a value of the wrong type throws
 * ClassCastException.
 */
package com.peldavik.data.replication2;

import com.peldavik.proto.RPC;
import com.google.protobuf.Message;
import com.peldavik.common.ids.DeviceTarget;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.proto.RPC.RPCHeader.ErrorResponse;

/**
 * Collects the response of a single remote call
 * and forwards it to the "owning" QuorumCollector.
 */
class QuorumCallback extends Callback {

    final QuorumCollector owner;
    final DeviceTarget target;

    QuorumCallback(QuorumCollector owner, DeviceTarget replica) {
        this.owner = owner;
        this.target = replica;
    }

    public void deliverMessage(Message response) {
        owner.completeWithMessage(response);
    }

    public void deliverError(RPC.RPCHeader.ErrorResponse error) {
       owner.recordResponse(target, error);
    }

    @Override
    public void handle(Object result) {
        deliverMessage((Message) result);
    }

    @Override
    public void onError(Object error) {
        deliverError((RPC.RPCHeader.ErrorResponse) error);
    }
}
