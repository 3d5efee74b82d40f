/*
 * Holds everything needed to send one request later, once its FIFO channel knows the endpoint, and
 * acts as that request's response listener. Replies and failures are passed on to the request's
 * RpcControl, and failures that point at a stale resolution also reset the channel so the next
 * send resolves again.
 */
package com.peldavik.rpc;

import com.google.protobuf.Message;
import com.peldavik.foundation.buffer.ReusableBuffer;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.foundation.pbrpc.client.RpcClientRequest;
import com.peldavik.foundation.pbrpc.client.RpcControl;
import com.peldavik.proto.RPC.ErrorType;
import com.peldavik.proto.RPC.RPCHeader;

import java.net.InetSocketAddress;
import java.util.List;

/**
 * A request to send as part of a FIFO channel.
 */
class PendingRequest implements ResponseListener {

    private final RpcControl control;

    private final Message pb;

    final List extras;

    private final int contextPriority;

    private final boolean tracing;

    private final Long deadline;

    private final int priority;

    private final FifoRpcChannel channel;

    /** Internal request id*/
    private final int requestId;

    private final int serviceId;

    private final int procId;

    private final long ticket;

    PendingRequest(FifoRpcChannel channel,
            RpcControl control,
            int requestId,
            int serviceId,
            int procId,
            Message pb,
            List extras,
            int contextPriority,
            boolean tracing,
            Long deadline,
            int priority) {
        this.channel = channel;
        this.control = control;
        this.requestId = requestId;
        // The ticket is fixed at construction, so a request sent after a long resolve still
        // carries the ticket from when it was queued.
        ticket = System.nanoTime() ^ requestId;

        this.serviceId = serviceId;
        this.procId = procId;
        this.pb = pb;
        this.extras = extras;
        this.contextPriority = contextPriority;
        this.tracing = tracing;
        this.deadline = deadline;
        this.priority = priority;
    }

    void sendTo(Endpoint e) {
        if (Logging.isDebug()) {
            Logging.logMessage(Logging.LEVEL_DEBUG, this,
                    "Sending FIFO request %s %d/%d to %s",
                    pb, serviceId, procId, e);
        }
        // This object, not the control, is registered as the listener, so every reply passes
        // through the reset checks below; the channel's id is sent with the request.
        channel.rpcClient.sendRequest(new RpcClientRequest(control.getDelegationCredentials(), requestId,
                serviceId, procId, e, pb, extras,
                this, ticket, contextPriority, tracing, deadline, channel.id, priority, -1L));
    }

    @Override
    public void onResponse(InetSocketAddress server, RPCHeader header, ReusableBuffer stagingBuffer,
            ReusableBuffer buffer) {
        if (header.hasErrorResponse()) {
            ErrorType errType = header.getErrorResponse().getErrorType();
            // Only error types in RetryPolicy.RESOLUTION_ERRORS reset the channel; any other error
            // or a success leaves the cached endpoint in place.
            if (RetryPolicy.RESOLUTION_ERRORS.contains(errType)) {
                channel.resetResolution();
            }
        }
        control.onResponse(server, header, stagingBuffer, buffer);
    }

    @Override
    public void onError(InetSocketAddress addr, ErrorType type, String stackTrace) {
        // Any transport-level error resets the channel before the control is told.
        channel.resetResolution();
        control.onError(addr, type, stackTrace);
    }
}
