package com.peldavik.proto;

import com.peldavik.foundation.pbrpc.client.RpcControl;
import com.peldavik.rpc.RpcChannel;

import lombok.SneakyThrows;

/**
 * Client side of the MetricsDataSource RPC service: each method sends its request through the channel; the
 * response, or the error, reaches the caller through the given RpcControl (created with the default
 * instance of the response type).
 */
public class MetricsDataSourceServiceClient {

    /**
     * Must equal MetricsDataSourceServiceSkeleton.Declaration.INTERFACE_ID. This is a separate
     * copy of that value.
     */
    public static final int INTERFACE_ID = 60;

    private final RpcChannel channel;

    public MetricsDataSourceServiceClient(RpcChannel channel) {
        this.channel = channel;
    }

    public void poll(MetricsDataSource.PollRequest request, RpcControl control) {
        channel.send(INTERFACE_ID, 1, request, null, control, null, RpcChannel.DEFAULT);
    }

    /** Sends the request and waits for the response; an error response is thrown as PBRPCException. */
    @SneakyThrows
    public MetricsDataSource.PollResponse poll(MetricsDataSource.PollRequest request) {
        // The response type given here is what makes the cast below hold.
        RpcControl control = RpcControl.create(MetricsDataSource.PollResponse.getDefaultInstance());
        poll(request, control);
        return (MetricsDataSource.PollResponse) control.getResponse();
    }
}
