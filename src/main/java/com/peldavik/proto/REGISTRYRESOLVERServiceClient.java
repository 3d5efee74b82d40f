package com.peldavik.proto;

import com.peldavik.foundation.PBRPCException;
import com.peldavik.foundation.pbrpc.client.RpcControl;
import com.peldavik.rpc.RpcChannel;


/**
 * Client side of the REGISTRYRESOLVER RPC service: each method sends its request through the channel; the
 * response, or the error, reaches the caller through the given RpcControl (created with the default
 * instance of the response type).
 */
public class REGISTRYRESOLVERServiceClient {

    /**
     * This class keeps no state besides the channel.
     */
    private final RpcChannel channel;

    public REGISTRYRESOLVERServiceClient(RpcChannel channel) {
        this.channel = channel;
    }

    public void resolveTarget(RESOLVER.ResolveTargetRequest request, RpcControl control) {
        // Procedure id 1 must match case 1 in the skeleton's call() and Declaration. The null
        // arguments send no data buffers and no shard id, and DEFAULT leaves the response-size
        // estimate to the channel.
        channel.send(REGISTRYRESOLVERServiceSkeleton.Declaration.INTERFACE_ID, 1, request, null, control, null, RpcChannel.DEFAULT);
    }

    /** Sends the request and waits for the response; an error response is thrown as PBRPCException. */
    public RESOLVER.ResolveTargetResponse resolveTarget(RESOLVER.ResolveTargetRequest request) throws PBRPCException {
        // The cast below relies on this prototype being the same type.
        RpcControl control = RpcControl.create(RESOLVER.ResolveTargetResponse.getDefaultInstance());
        resolveTarget(request, control);
        return (RESOLVER.ResolveTargetResponse) control.getResponse();
    }

    public void resolveTargetBatch(RESOLVER.ResolveTargetBatchRequest request, RpcControl control) {
        // Procedure id 2; the result reaches the caller only through control.
        channel.send(REGISTRYRESOLVERServiceSkeleton.Declaration.INTERFACE_ID, 2, request, null, control, null, RpcChannel.DEFAULT);
    }
}
