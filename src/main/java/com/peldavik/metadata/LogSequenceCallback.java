/*
 * Adapts a callback that expects protobuf messages. A replication log sequence number given to
 * handle is rebuilt as an MRCMANAGEMENT.LogSequenceNumber with the same sequence and epoch and
 * passed to the wrapped callback's onSuccess. An error object given to onError is forwarded to
 * onFailure.
 */
package com.peldavik.metadata;

import com.peldavik.replication.log.LogSequenceNumber;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.proto.MRCMANAGEMENT;
import com.peldavik.proto.RPC;

class LogSequenceCallback extends Callback {

    final MetadataRequestHandler owner;
    final Callback callback;

    LogSequenceCallback(MetadataRequestHandler owner, Callback callback) {
        this.owner = owner;
        this.callback = callback;
    }

    public void sendLogSequence(LogSequenceNumber logSequenceNumber) {
        MRCMANAGEMENT.LogSequenceNumber protobufSequence = MRCMANAGEMENT.LogSequenceNumber.newBuilder()
            .setSequenceNo(logSequenceNumber.getSequenceNo())
            .setEpochNo(logSequenceNumber.getEpochNo())
            .build();
        callback.onSuccess(protobufSequence);
    }

    public void sendError(RPC.RPCHeader.ErrorResponse errorResponse) {
        callback.onFailure(errorResponse);
    }

    @Override public void handle(Object result) {
        // The cast assumes results are replication LogSequenceNumber values; any other type throws
        // ClassCastException.
        sendLogSequence((LogSequenceNumber)result);
    }
    @Override public void onError(Object errorResponse) {
        // The cast likewise requires an RPC error response object.
        sendError((RPC.RPCHeader.ErrorResponse)errorResponse);
    }
}
