package com.peldavik.proto;

import com.peldavik.foundation.pbrpc.client.RpcControl;
import com.peldavik.rpc.RpcChannel;

/**
 * Client side of the POLICIES RPC service: each method sends its request through the channel; the
 * response, or the error, reaches the caller through the given RpcControl (created with the default
 * instance of the response type).
 */
public class POLICIESServiceClient {

    public static final int INTERFACE_ID = 42;

    private final RpcChannel channel;

    public POLICIESServiceClient(RpcChannel channel) {
        this.channel = channel;
    }

    public void deletePolicyRules(POLICIES.DeletePolicyRulesRequest request, RpcControl control) {
        channel.send(INTERFACE_ID, 1, request, null, control, null, RpcChannel.DEFAULT);
    }

    public void streamPolicyRules(POLICIES.StreamPolicyRulesRequest request, RpcControl control) {
        channel.send(INTERFACE_ID, 2, request, null, control, null, RpcChannel.DEFAULT);
    }
}
