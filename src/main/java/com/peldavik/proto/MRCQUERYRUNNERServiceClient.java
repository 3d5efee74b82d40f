package com.peldavik.proto;

import com.peldavik.foundation.pbrpc.client.RpcControl;
import com.peldavik.rpc.RpcChannel;

import lombok.SneakyThrows;

/**
 * Client side of the MRCQUERYRUNNER RPC service: each method sends its request through the channel; the
 * response, or the error, reaches the caller through the given RpcControl (created with the default
 * instance of the response type).
 */
public class MRCQUERYRUNNERServiceClient {

    private final RpcChannel channel;

    public MRCQUERYRUNNERServiceClient(RpcChannel channel) {
        this.channel = channel;
    }

    public void runQuery(MRCQUERYRUNNER.QueryRequest request, RpcControl control) {
        // Id 1 must match case 1 in MRCQUERYRUNNERServiceSkeleton, the only procedure it
        // dispatches.
        channel.send(MRCQUERYRUNNERServiceSkeleton.Declaration.INTERFACE_ID, 1, request, null, control, null, RpcChannel.DEFAULT);
    }

    /** Sends the request and waits for the response; an error response is thrown as PBRPCException. */
    @SneakyThrows
    public MRCQUERYRUNNER.QueryResponse runQuery(MRCQUERYRUNNER.QueryRequest request) {
        RpcControl control = RpcControl.create(MRCQUERYRUNNER.QueryResponse.getDefaultInstance());
        runQuery(request, control);
        // The cast relies on the control having been created with QueryResponse's default instance
        // just above.
        return (MRCQUERYRUNNER.QueryResponse) control.getResponse();
    }
}
