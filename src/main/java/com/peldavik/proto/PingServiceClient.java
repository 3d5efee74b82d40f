package com.peldavik.proto;

import com.peldavik.foundation.pbrpc.client.RpcControl;
import com.peldavik.rpc.RpcChannel;

import java.util.List;

/**
 * Client side of the Ping RPC service: each method sends its request through the channel; the
 * response, or the error, reaches the caller through the given RpcControl (created with the default
 * instance of the response type).
 */
public class PingServiceClient {

    private final RpcChannel channel;

    public PingServiceClient(RpcChannel channel) {
        this.channel = channel;
    }

    public void doPingWithShard(Ping.PingRequest request, RpcControl control) {
        // Uses the skeleton's INTERFACE_ID directly, so client and server share one constant.
        channel.send(PingServiceSkeleton.Declaration.INTERFACE_ID, 1, request, null, control, null, RpcChannel.DEFAULT);
    }

    /**
     * All overloads of one procedure send the same id. They differ only in the data buffers and
     * the expected response size.
     */
    public void doPing(Ping.PingRequest request, RpcControl control) {
        channel.send(PingServiceSkeleton.Declaration.INTERFACE_ID, 2, request, null, control, null, RpcChannel.DEFAULT);
    }

    /** @param data the buffers sent after the request */
    public void doPing(Ping.PingRequest request, RpcControl control, List data) {
        channel.send(PingServiceSkeleton.Declaration.INTERFACE_ID, 2, request, data, control, null, RpcChannel.DEFAULT);
    }

    public void doPingWithData(Ping.PingRequest request, RpcControl control) {
        channel.send(PingServiceSkeleton.Declaration.INTERFACE_ID, 3, request, null, control, null, RpcChannel.DEFAULT);
    }

    /** @param data the buffers sent after the request */
    public void doPingWithData(Ping.PingRequest request, RpcControl control, List data) {
        channel.send(PingServiceSkeleton.Declaration.INTERFACE_ID, 3, request, data, control, null, RpcChannel.DEFAULT);
    }

    /**
     * @param data the buffers sent after the request
     * @param responseDataSize the size of the data the response brings back, in bytes
     */
    public void doPingWithData(Ping.PingRequest request, RpcControl control, List data, int responseDataSize) {
        // The other overloads pass RpcChannel.DEFAULT here. This one lets the caller set the
        // expected response data size.
        channel.send(PingServiceSkeleton.Declaration.INTERFACE_ID, 3, request, data, control, null, responseDataSize);
    }

    public void emptyPing(Ping.Ping_emptyRequest request, RpcControl control) {
        channel.send(PingServiceSkeleton.Declaration.INTERFACE_ID, 4, request, null, control, null, RpcChannel.DEFAULT);
    }
}
