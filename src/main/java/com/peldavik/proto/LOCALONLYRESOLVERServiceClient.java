package com.peldavik.proto;

import com.peldavik.foundation.pbrpc.client.RpcControl;
import com.peldavik.rpc.RpcChannel;

/**
 * Client side of the LOCALONLYRESOLVER RPC service: each method sends its request through the channel; the
 * response, or the error, reaches the caller through the given RpcControl (created with the default
 * instance of the response type).
 */
public class LOCALONLYRESOLVERServiceClient {

    private final RpcChannel channel;

    public LOCALONLYRESOLVERServiceClient(RpcChannel channel) {
        this.channel = channel;
    }

    public void resolveTarget(RESOLVER.ResolveTargetRequest request, RpcControl control) {
        // The interface id comes from the skeleton's constant, so both sides share one number. Ids
        // 1 and 2 must match the cases in LOCALONLYRESOLVERServiceSkeleton.call.
        channel.send(LOCALONLYRESOLVERServiceSkeleton.Declaration.INTERFACE_ID, 1, request, null, control, null, RpcChannel.DEFAULT);
    }

    public void resolveTargetBatch(RESOLVER.ResolveTargetBatchRequest request, RpcControl control) {
        channel.send(LOCALONLYRESOLVERServiceSkeleton.Declaration.INTERFACE_ID, 2, request, null, control, null, RpcChannel.DEFAULT);
    }
}
