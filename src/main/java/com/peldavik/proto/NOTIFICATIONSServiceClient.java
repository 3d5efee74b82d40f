package com.peldavik.proto;

import com.peldavik.foundation.pbrpc.client.RpcControl;
import com.peldavik.rpc.RpcChannel;

import lombok.SneakyThrows;

/**
 * Client side of the NOTIFICATIONS RPC service: each method sends its request through the channel; the
 * response, or the error, reaches the caller through the given RpcControl (created with the default
 * instance of the response type).
 */
public class NOTIFICATIONSServiceClient {

    /**
     * Must equal the interface id the NOTIFICATIONS server declares, since requests are routed by
     * this id.
     */
    public static final int INTERFACE_ID = 51;

    private final RpcChannel channel;

    public NOTIFICATIONSServiceClient(RpcChannel channel) {
        this.channel = channel;
    }

    public void createNotificationRule(NOTIFICATIONS.CreateNotificationRuleRequest request, RpcControl control) {
        // Procedure ids 1 to 4 must match the server's numbering. Each blocking method below sends
        // the same id as its overload.
        channel.send(INTERFACE_ID, 1, request, null, control, null, RpcChannel.DEFAULT);
    }

    /** Sends the request and waits for the response; an error response is thrown as PBRPCException. */
    @SneakyThrows
    public NOTIFICATIONS.CreateNotificationRuleResponse createNotificationRule(NOTIFICATIONS.CreateNotificationRuleRequest request) {
        // The response type given here is what makes the cast below hold. @SneakyThrows rethrows
        // the checked error from getResponse() without declaring it.
        RpcControl control = RpcControl.create(NOTIFICATIONS.CreateNotificationRuleResponse.getDefaultInstance());
        createNotificationRule(request, control);
        return (NOTIFICATIONS.CreateNotificationRuleResponse) control.getResponse();
    }

    public void setNotificationRule(NOTIFICATIONS.SetNotificationRuleRequest request, RpcControl control) {
        channel.send(INTERFACE_ID, 2, request, null, control, null, RpcChannel.DEFAULT);
    }

    /** Sends the request and waits for the response; an error response is thrown as PBRPCException. */
    @SneakyThrows
    public NOTIFICATIONS.SetNotificationRuleResponse setNotificationRule(NOTIFICATIONS.SetNotificationRuleRequest request) {
        RpcControl control = RpcControl.create(NOTIFICATIONS.SetNotificationRuleResponse.getDefaultInstance());
        setNotificationRule(request, control);
        return (NOTIFICATIONS.SetNotificationRuleResponse) control.getResponse();
    }

    public void deleteNotificationRule(NOTIFICATIONS.DeleteNotificationRuleRequest request, RpcControl control) {
        channel.send(INTERFACE_ID, 3, request, null, control, null, RpcChannel.DEFAULT);
    }

    /** Sends the request and waits for the response; an error response is thrown as PBRPCException. */
    @SneakyThrows
    public NOTIFICATIONS.DeleteNotificationRuleResponse deleteNotificationRule(NOTIFICATIONS.DeleteNotificationRuleRequest request) {
        RpcControl control = RpcControl.create(NOTIFICATIONS.DeleteNotificationRuleResponse.getDefaultInstance());
        deleteNotificationRule(request, control);
        return (NOTIFICATIONS.DeleteNotificationRuleResponse) control.getResponse();
    }

    public void getNotificationRules(NOTIFICATIONS.GetNotificationRulesRequest request, RpcControl control) {
        channel.send(INTERFACE_ID, 4, request, null, control, null, RpcChannel.DEFAULT);
    }

    /** Sends the request and waits for the response; an error response is thrown as PBRPCException. */
    @SneakyThrows
    public NOTIFICATIONS.GetNotificationRulesResponse getNotificationRules(NOTIFICATIONS.GetNotificationRulesRequest request) {
        RpcControl control = RpcControl.create(NOTIFICATIONS.GetNotificationRulesResponse.getDefaultInstance());
        getNotificationRules(request, control);
        return (NOTIFICATIONS.GetNotificationRulesResponse) control.getResponse();
    }
}
