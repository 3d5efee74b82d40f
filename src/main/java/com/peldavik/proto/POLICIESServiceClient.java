package com.peldavik.proto;

import com.peldavik.foundation.pbrpc.client.RpcControl;
import com.peldavik.rpc.RpcChannel;

import lombok.SneakyThrows;

/**
 * Client side of the POLICIES RPC service: each method sends its request through the channel; the
 * response, or the error, reaches the caller through the given RpcControl (created with the default
 * instance of the response type).
 */
public class POLICIESServiceClient {

    /**
     * Must equal POLICIESServiceSkeleton.Declaration.INTERFACE_ID, which is also 42. This class
     * keeps its own copy instead of referring to that constant.
     */
    public static final int INTERFACE_ID = 42;

    private final RpcChannel channel;

    public POLICIESServiceClient(RpcChannel channel) {
        this.channel = channel;
    }

    public void deletePolicyRules(POLICIES.DeletePolicyRulesRequest request, RpcControl control) {
        // The procedure ids 1 to 9 used in this class must match the cases in
        // POLICIESServiceSkeleton.call and its declaration. If only one side is renumbered, a
        // request reaches a different procedure. No data buffers go with these requests, and the
        // last argument, the expected response data size, stays RpcChannel.DEFAULT.
        channel.send(INTERFACE_ID, 1, request, null, control, null, RpcChannel.DEFAULT);
    }

    public void streamPolicyRules(POLICIES.StreamPolicyRulesRequest request, RpcControl control) {
        // streamPolicyRules has no blocking overload, so the caller reads its results from the
        // control it passes in.
        channel.send(INTERFACE_ID, 2, request, null, control, null, RpcChannel.DEFAULT);
    }

    /** Sends the request and waits for the response; an error response is thrown as PBRPCException. */
    @SneakyThrows
    public POLICIES.DeletePolicyRulesResponse deletePolicyRules(POLICIES.DeletePolicyRulesRequest request) {
        // The control exists before the send so the response can reach it. Its default instance
        // fixes the response type that the cast below relies on.
        RpcControl control = RpcControl.create(POLICIES.DeletePolicyRulesResponse.getDefaultInstance());
        deletePolicyRules(request, control);
        // getResponse waits for the reply. @SneakyThrows lets its checked exceptions propagate
        // without a throws clause, so the compiler never makes callers catch them.
        return (POLICIES.DeletePolicyRulesResponse) control.getResponse();
    }

    public void getPolicyRuleSets(POLICIES.GetPolicyRuleSetsRequest request, RpcControl control) {
        channel.send(INTERFACE_ID, 3, request, null, control, null, RpcChannel.DEFAULT);
    }

    /** Sends the request and waits for the response; an error response is thrown as PBRPCException. */
    @SneakyThrows
    public POLICIES.GetPolicyRuleSetsResponse getPolicyRuleSets(POLICIES.GetPolicyRuleSetsRequest request) {
        // Same order as deletePolicyRules: create the control for the response type, send through
        // it, then wait on it.
        RpcControl control = RpcControl.create(POLICIES.GetPolicyRuleSetsResponse.getDefaultInstance());
        getPolicyRuleSets(request, control);
        return (POLICIES.GetPolicyRuleSetsResponse) control.getResponse();
    }

    public void getPolicyRules(POLICIES.GetPolicyRulesRequest request, RpcControl control) {
        channel.send(INTERFACE_ID, 4, request, null, control, null, RpcChannel.DEFAULT);
    }

    /** Sends the request and waits for the response; an error response is thrown as PBRPCException. */
    @SneakyThrows
    public POLICIES.GetPolicyRulesResponse getPolicyRules(POLICIES.GetPolicyRulesRequest request) {
        RpcControl control = RpcControl.create(POLICIES.GetPolicyRulesResponse.getDefaultInstance());
        getPolicyRules(request, control);
        return (POLICIES.GetPolicyRulesResponse) control.getResponse();
    }

    public void createPolicyRule(POLICIES.CreatePolicyRuleRequest request, RpcControl control) {
        channel.send(INTERFACE_ID, 5, request, null, control, null, RpcChannel.DEFAULT);
    }

    /** Sends the request and waits for the response; an error response is thrown as PBRPCException. */
    @SneakyThrows
    public POLICIES.CreatePolicyRuleResponse createPolicyRule(POLICIES.CreatePolicyRuleRequest request) {
        RpcControl control = RpcControl.create(POLICIES.CreatePolicyRuleResponse.getDefaultInstance());
        createPolicyRule(request, control);
        return (POLICIES.CreatePolicyRuleResponse) control.getResponse();
    }

    public void updatePolicyRules(POLICIES.UpdatePolicyRulesRequest request, RpcControl control) {
        channel.send(INTERFACE_ID, 6, request, null, control, null, RpcChannel.DEFAULT);
    }

    /** Sends the request and waits for the response; an error response is thrown as PBRPCException. */
    @SneakyThrows
    public POLICIES.UpdatePolicyRulesResponse updatePolicyRules(POLICIES.UpdatePolicyRulesRequest request) {
        RpcControl control = RpcControl.create(POLICIES.UpdatePolicyRulesResponse.getDefaultInstance());
        updatePolicyRules(request, control);
        return (POLICIES.UpdatePolicyRulesResponse) control.getResponse();
    }

    public void createPolicyRuleSet(POLICIES.CreatePolicyRuleSetRequest request, RpcControl control) {
        channel.send(INTERFACE_ID, 7, request, null, control, null, RpcChannel.DEFAULT);
    }

    /** Sends the request and waits for the response; an error response is thrown as PBRPCException. */
    @SneakyThrows
    public POLICIES.CreatePolicyRuleSetResponse createPolicyRuleSet(POLICIES.CreatePolicyRuleSetRequest request) {
        RpcControl control = RpcControl.create(POLICIES.CreatePolicyRuleSetResponse.getDefaultInstance());
        createPolicyRuleSet(request, control);
        return (POLICIES.CreatePolicyRuleSetResponse) control.getResponse();
    }

    public void changePolicyRulePriority(POLICIES.ChangePolicyRulePriorityRequest request, RpcControl control) {
        // Id 8 here must match case 8 in the skeleton, which casts to
        // ChangePolicyRulePriorityRequest.
        channel.send(INTERFACE_ID, 8, request, null, control, null, RpcChannel.DEFAULT);
    }

    /** Sends the request and waits for the response; an error response is thrown as PBRPCException. */
    @SneakyThrows
    public POLICIES.ChangePolicyRulePriorityResponse changePolicyRulePriority(POLICIES.ChangePolicyRulePriorityRequest request) {
        RpcControl control = RpcControl.create(POLICIES.ChangePolicyRulePriorityResponse.getDefaultInstance());
        changePolicyRulePriority(request, control);
        return (POLICIES.ChangePolicyRulePriorityResponse) control.getResponse();
    }

    public void getPolicyPresets(POLICIES.GetPolicyPresetsRequest request, RpcControl control) {
        channel.send(INTERFACE_ID, 9, request, null, control, null, RpcChannel.DEFAULT);
    }

    /** Sends the request and waits for the response; an error response is thrown as PBRPCException. */
    @SneakyThrows
    public POLICIES.GetPolicyPresetsResponse getPolicyPresets(POLICIES.GetPolicyPresetsRequest request) {
        RpcControl control = RpcControl.create(POLICIES.GetPolicyPresetsResponse.getDefaultInstance());
        getPolicyPresets(request, control);
        return (POLICIES.GetPolicyPresetsResponse) control.getResponse();
    }
}
