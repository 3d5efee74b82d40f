package com.peldavik.proto;

import com.peldavik.foundation.PBRPCException;
import com.peldavik.foundation.pbrpc.client.RpcControl;
import com.peldavik.rpc.RpcChannel;

import lombok.SneakyThrows;

/**
 * Client side of the AUTOMATION RPC service: each method sends its request through the channel; the
 * response, or the error, reaches the caller through the given RpcControl (created with the default
 * instance of the response type).
 */
public class AUTOMATIONServiceClient {

    private final RpcChannel channel;

    public AUTOMATIONServiceClient(RpcChannel channel) {
        this.channel = channel;
    }

    public void getRules(AUTOMATION.GetRulesRequest request, RpcControl control) {
        // The interface id comes from the skeleton's Declaration, so client and server share one
        // constant. Procedure ids 1 to 5 must match the cases in AUTOMATIONServiceSkeleton.call.
        channel.send(AUTOMATIONServiceSkeleton.Declaration.INTERFACE_ID, 1, request, null, control, null, RpcChannel.DEFAULT);
    }

    /** Sends the request and waits for the response; an error response is thrown as PBRPCException. */
    @SneakyThrows
    public AUTOMATION.GetRulesResponse getRules(AUTOMATION.GetRulesRequest request) {
        // @SneakyThrows lets the checked PBRPCException from getResponse escape undeclared, so the
        // compiler does not make callers handle it.
        RpcControl control = RpcControl.create(AUTOMATION.GetRulesResponse.getDefaultInstance());
        getRules(request, control);
        return (AUTOMATION.GetRulesResponse) control.getResponse();
    }

    public void configureRule(AUTOMATION.ConfigureRuleRequest request, RpcControl control) {
        // Procedure id 2 is configureRule on the server side.
        channel.send(AUTOMATIONServiceSkeleton.Declaration.INTERFACE_ID, 2, request, null, control, null, RpcChannel.DEFAULT);
    }

    /** Sends the request and waits for the response; an error response is thrown as PBRPCException. */
    @SneakyThrows
    public AUTOMATION.ConfigureRuleResponse configureRule(AUTOMATION.ConfigureRuleRequest request) {
        RpcControl control = RpcControl.create(AUTOMATION.ConfigureRuleResponse.getDefaultInstance());
        configureRule(request, control);
        return (AUTOMATION.ConfigureRuleResponse) control.getResponse();
    }

    public void getAlertStats(AUTOMATION.GetAlertStatsRequest request, RpcControl control) {
        // Procedure id 3 is getAlertStats on the server side.
        channel.send(AUTOMATIONServiceSkeleton.Declaration.INTERFACE_ID, 3, request, null, control, null, RpcChannel.DEFAULT);
    }

    /** Sends the request and waits for the response; an error response is thrown as PBRPCException. */
    public AUTOMATION.GetAlertStatsResponse getAlertStats(AUTOMATION.GetAlertStatsRequest request) throws PBRPCException {
        // Unlike the other blocking methods, this one declares PBRPCException, so callers must
        // catch or declare it.
        RpcControl control = RpcControl.create(AUTOMATION.GetAlertStatsResponse.getDefaultInstance());
        getAlertStats(request, control);
        return (AUTOMATION.GetAlertStatsResponse) control.getResponse();
    }

    public void getActiveAlerts(AUTOMATION.GetActiveAlertsRequest request, RpcControl control) {
        // Procedure id 4 is getActiveAlerts on the server side.
        channel.send(AUTOMATIONServiceSkeleton.Declaration.INTERFACE_ID, 4, request, null, control, null, RpcChannel.DEFAULT);
    }

    /** Sends the request and waits for the response; an error response is thrown as PBRPCException. */
    @SneakyThrows
    public AUTOMATION.GetActiveAlertsResponse getActiveAlerts(AUTOMATION.GetActiveAlertsRequest request) {
        RpcControl control = RpcControl.create(AUTOMATION.GetActiveAlertsResponse.getDefaultInstance());
        getActiveAlerts(request, control);
        return (AUTOMATION.GetActiveAlertsResponse) control.getResponse();
    }

    public void silenceAlert(AUTOMATION.SilenceAlertRequest request, RpcControl control) {
        // Procedure id 5 is silenceAlert on the server side.
        channel.send(AUTOMATIONServiceSkeleton.Declaration.INTERFACE_ID, 5, request, null, control, null, RpcChannel.DEFAULT);
    }

    /** Sends the request and waits for the response; an error response is thrown as PBRPCException. */
    @SneakyThrows
    public AUTOMATION.SilenceAlertResponse silenceAlert(AUTOMATION.SilenceAlertRequest request) {
        RpcControl control = RpcControl.create(AUTOMATION.SilenceAlertResponse.getDefaultInstance());
        silenceAlert(request, control);
        return (AUTOMATION.SilenceAlertResponse) control.getResponse();
    }
}
