/*
 * Builds per-recipient flease message senders that send each message as a separate UDP request.
 * createRequest prepares a request builder whose sender device id is taken from the given target's
 * id bytes, and wraps it with this factory in a FleaseRequestBuilder. FleaseSendCallback later
 * clones that builder for each message and reaches the transport through the builder's factory
 * field. startLookupTimer feeds one histogram shared by all instances.
 */
package com.peldavik.data.replication2;

import com.peldavik.proto.RPC;
import com.peldavik.proto.STORAGESERVICEFLEASE;
import com.peldavik.common.ids.DeviceTarget;
import com.peldavik.flease.MessageSender;
import com.peldavik.flease.FleaseRequestFactory;
import com.peldavik.flease.Membership;
import com.peldavik.foundation.pbrpc.ping.PingTransport;
import com.peldavik.metrics.BucketedTimer;
import com.peldavik.metrics.LatencyHistogramMetric;
import com.peldavik.proto.RPC.MessageType;
import com.peldavik.proto.RPC.RPCHeader;
import com.peldavik.proto.RPC.RPCHeader.RequestHeader;
import com.peldavik.proto.STORAGESERVICEFLEASE.FleaseMessageRequest;
import com.peldavik.proto.STORAGESERVICEFLEASE.FleaseMessageRequest.Builder;
import com.peldavik.rpc.TargetResolver;

public class FleaseSenderFactory implements FleaseRequestFactory {

    final PingTransport transport;
    final TargetResolver rpcClient;

    /**
     * Shared by every single-message send, so the call id is always 0. Procedure 1 selects one
     * message, while FleaseUdpSender uses procedure 2 of the same interface for batches.
     */
    static final RPC.RPCHeader REQUEST_HEADER = RPC.RPCHeader.newBuilder().setCallId(0)
            .setMessageType(RPC.MessageType.RPC_REQUEST)
            .setRequestHeader(RPC.RPCHeader.RequestHeader.newBuilder()
            .setInterfaceId(33001)
            // procedure 1: a single flease message
            .setProcId(1))
            .build();

    /** Time to resolve the rpc target of a flease message recipient. */
    private static final LatencyHistogramMetric targetLookupLatency = new LatencyHistogramMetric(
            "/flease/target_lookup_latency", "latency of resolving the endpoints of a flease message target",
            LatencyHistogramMetric.COMPACT_BOUNDS_MICROS);

    static BucketedTimer startLookupTimer() {
        return targetLookupLatency.startTimer();
    }

    public FleaseSenderFactory(TargetResolver rpcClient, PingTransport transport) {
        this.rpcClient = rpcClient;
        this.transport = transport;
    }

    public MessageSender createRequest(DeviceTarget target) {
        STORAGESERVICEFLEASE.FleaseMessageRequest.Builder builder
                = STORAGESERVICEFLEASE.FleaseMessageRequest.newBuilder()
                // cloned for every message, device id and
                // flease message are set later
                .setSenderDeviceIdBytes(target.getIdBytes());
        return new FleaseRequestBuilder(this, builder);
    }

    @Override
    public MessageSender createRequest(Membership membership) {
        // Throws ClassCastException if the membership is not a DeviceTarget.
        return createRequest((DeviceTarget) membership);
    }
}
