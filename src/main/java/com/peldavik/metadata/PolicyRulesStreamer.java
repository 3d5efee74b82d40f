/*
 * Adapts the generic RefreshingService to the rule stream of one policy. The base class works on
 * plain protobuf Messages. The overrides at the bottom cast them and forward them to the typed
 * methods. Those methods send the request through POLICIESServiceClient and hand every response to
 * the owning StreamPolicyRules.
 */
package com.peldavik.metadata;

import com.peldavik.proto.POLICIES;
import com.google.protobuf.Message;
import com.peldavik.common.streaming.RefreshingService;
import com.peldavik.foundation.pbrpc.client.RpcControl;
import com.peldavik.proto.POLICIES.StreamPolicyRulesRequest;
import com.peldavik.proto.POLICIES.StreamPolicyRulesResponse;
import com.peldavik.proto.POLICIESServiceClient;

import java.util.concurrent.ScheduledExecutorService;

class PolicyRulesStreamer extends RefreshingService {

    private final POLICIESServiceClient client;
    final StreamPolicyRules owner;

    protected PolicyRulesStreamer(StreamPolicyRules owner,
                                  String policyId,
                                  ScheduledExecutorService executor,
                                  POLICIESServiceClient client) {
        // The policy id given here is the raw one; StreamPolicyRules builds the request with its
        // own prefixed id.
        super("policy rules", policyId,
                POLICIES.StreamPolicyRulesResponse.getDefaultInstance(),
                executor);
        this.owner = owner;
        this.client = client;
    }

    protected void sendStreamRequest(POLICIES.StreamPolicyRulesRequest request,
                               RpcControl control) {
        client.streamPolicyRules(request, control);
    }

    protected void handleResponse(POLICIES.StreamPolicyRulesResponse response,
                              boolean isLastResponse) {
        // isLastResponse is ignored; every response, last or not, replaces the owner's rules.
        owner.applyResponse(response);
    }

    @Override
    protected String getServiceDescription() {
        return client.toString();
    }

    @Override
    protected void handleResponse(Message message, boolean isLastResponse) {
        // The cast makes Java pick the more specific typed overload, so this does not recurse; a
        // message of another type throws ClassCastException.
        handleResponse((POLICIES.StreamPolicyRulesResponse) message,
                isLastResponse);
    }

    @Override
    protected void sendStreamRequest(Message message, RpcControl control) {
        sendStreamRequest((POLICIES.StreamPolicyRulesRequest) message, control);
    }
}
