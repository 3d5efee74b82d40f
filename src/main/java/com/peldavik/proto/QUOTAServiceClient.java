package com.peldavik.proto;

import com.peldavik.foundation.pbrpc.client.RpcControl;
import com.peldavik.rpc.RpcChannel;

import lombok.SneakyThrows;

/**
 * Client side of the QUOTA RPC service: each method sends its request through the channel; the
 * response, or the error, reaches the caller through the given RpcControl (created with the default
 * instance of the response type).
 */
public class QUOTAServiceClient {

    /**
     * Must equal QUOTAServiceSkeleton.Declaration.INTERFACE_ID, which is also 41. This class keeps
     * its own copy.
     */
    public static final int INTERFACE_ID = 41;

    private final RpcChannel channel;

    public QUOTAServiceClient(RpcChannel channel) {
        this.channel = channel;
    }

    public void getQuotaPools(QUOTA.GetQuotaPoolsRequest request, RpcControl control) {
        // The procedure ids 1 to 4 here must match the cases in QUOTAServiceSkeleton.call and its
        // declaration.
        channel.send(INTERFACE_ID, 1, request, null, control, null, RpcChannel.DEFAULT);
    }

    /** Sends the request and waits for the response; an error response is thrown as PBRPCException. */
    @SneakyThrows
    public QUOTA.GetQuotaPoolsResponse getQuotaPools(QUOTA.GetQuotaPoolsRequest request) {
        // The control exists before the send so the response can reach it. Its default instance
        // fixes the type of the cast below.
        RpcControl control = RpcControl.create(QUOTA.GetQuotaPoolsResponse.getDefaultInstance());
        getQuotaPools(request, control);
        return (QUOTA.GetQuotaPoolsResponse) control.getResponse();
    }

    public void getQuotaResourceUsage(QUOTA.GetQuotaResourceUsageRequest request, RpcControl control) {
        channel.send(INTERFACE_ID, 2, request, null, control, null, RpcChannel.DEFAULT);
    }

    /** Sends the request and waits for the response; an error response is thrown as PBRPCException. */
    @SneakyThrows
    public QUOTA.GetQuotaResourceUsageResponse getQuotaResourceUsage(QUOTA.GetQuotaResourceUsageRequest request) {
        RpcControl control = RpcControl.create(QUOTA.GetQuotaResourceUsageResponse.getDefaultInstance());
        getQuotaResourceUsage(request, control);
        return (QUOTA.GetQuotaResourceUsageResponse) control.getResponse();
    }

    public void getOutOfQuotaEntities(QUOTA.GetOutOfQuotaEntitiesRequest request, RpcControl control) {
        // Procedures 3 and 4 have no blocking form, so the caller waits on the control it passes
        // in.
        channel.send(INTERFACE_ID, 3, request, null, control, null, RpcChannel.DEFAULT);
    }

    public void streamOutOfQuotaEntities(QUOTA.StreamOutOfQuotaEntitiesRequest request, RpcControl control) {
        channel.send(INTERFACE_ID, 4, request, null, control, null, RpcChannel.DEFAULT);
    }
}
