package com.peldavik.proto;

import com.peldavik.foundation.pbrpc.client.RpcControl;
import com.peldavik.rpc.RpcChannel;

/**
 * Client side of the MAINTENANCE RPC service: each method sends its request through the channel; the
 * response, or the error, reaches the caller through the given RpcControl (created with the default
 * instance of the response type).
 */
public class MAINTENANCEServiceClient {

    /**
     * MAINTENANCEServiceSkeleton.Declaration takes its id from this constant, so the two cannot
     * differ.
     */
    public static final int INTERFACE_ID = 31;

    private final RpcChannel channel;

    public MAINTENANCEServiceClient(RpcChannel channel) {
        this.channel = channel;
    }

    public void startTask(MAINTENANCE.StartTaskRequest request, RpcControl control) {
        // Ids 1 to 3 must match the cases in MAINTENANCEServiceSkeleton.call.
        channel.send(INTERFACE_ID, 1, request, null, control, null, RpcChannel.DEFAULT);
    }

    public void queryTask(MAINTENANCE.QueryTaskRequest request, RpcControl control) {
        channel.send(INTERFACE_ID, 2, request, null, control, null, RpcChannel.DEFAULT);
    }

    public void stopTask(MAINTENANCE.StopTaskRequest request, RpcControl control) {
        channel.send(INTERFACE_ID, 3, request, null, control, null, RpcChannel.DEFAULT);
    }
}
