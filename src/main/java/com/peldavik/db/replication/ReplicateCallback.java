/*
 * Completes a replicate RPC once the received log entries have been applied or have failed. On
 * success it logs the first LSN at debug level and sends an empty reply; on failure it forwards
 * the error response instead of an acknowledgement. Both paths stop the latency timer that the
 * request handler started.
 */
package com.peldavik.db.replication;

import com.peldavik.proto.DBREPLICATION;
import com.peldavik.proto.RPC;
import com.peldavik.replication.log.LogSequenceNumber;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.metrics.MetricTimer;
import com.peldavik.proto.DBREPLICATION.ReplicateRequest;
import com.peldavik.proto.DBREPLICATION.ReplicateResponse;
import com.peldavik.proto.RPC.RPCHeader.ErrorResponse;
import com.peldavik.rpc.RpcContext;

/**
 * Invoked after applying received change sets.
 */
class ReplicateCallback extends Callback<Void, RPC.RPCHeader.ErrorResponse> {
     final DBREPLICATION.ReplicateRequest request;
    final RpcContext responder;
    final MetricTimer permit;
     final ReplicationService service;

    ReplicateCallback(ReplicationService service, DBREPLICATION.ReplicateRequest request, RpcContext responder, MetricTimer permit) {
        this.service = service;
        this.request = request;
        this.responder = responder;
        this.permit = permit;
    }

    public void onReplicated(Void result) {

        if (Logging.isDebug()) {
            Logging.logMessage(Logging.LEVEL_DEBUG, this, "(d:%s) replicate success %s", service.device,
                    new LogSequenceNumber(request.getFirstLsn()));
        }
        
        // The default instance has no fields set and no payload buffer is attached; the reply
        // itself is the acknowledgement of the range.
        responder.sendResponse(DBREPLICATION.ReplicateResponse.getDefaultInstance(), null);
        // Stopped after the reply is sent, so the recorded latency includes building and sending
        // it.
        permit.stop();
    }

    public void onReplicateError(RPC.RPCHeader.ErrorResponse response) {

        // If an error occurred, do not send an ack!
        responder.sendErrorResponse(response);
        permit.stop();
    }

    @Override
    public void onError(RPC.RPCHeader.ErrorResponse reason) {
        onReplicateError(reason);
    }

    @Override
    public void handle(Void result) {
        onReplicated(result);
    }
}
