package com.peldavik.proto;

import com.peldavik.foundation.pbrpc.client.RpcControl;
import com.peldavik.rpc.RpcChannel;

import lombok.SneakyThrows;

/**
 * Client side of the ACCOUNTING RPC service: each method sends its request through the channel; the
 * response, or the error, reaches the caller through the given RpcControl (created with the default
 * instance of the response type).
 */
public class ACCOUNTINGServiceClient {

    /**
     * Must equal ACCOUNTINGServiceSkeleton.Declaration.INTERFACE_ID (47). If they differ, requests
     * reach a different interface or none.
     */
    public static final int INTERFACE_ID = 47;

    private final RpcChannel channel;

    public ACCOUNTINGServiceClient(RpcChannel channel) {
        this.channel = channel;
    }

    public void getAccounting(ACCOUNTING.GetAccountingRequest request, RpcControl control) {
        // Procedure id 1 must match getAccounting in the skeleton's call() and Declaration
        // switches.
        channel.send(INTERFACE_ID, 1, request, null, control, null, RpcChannel.DEFAULT);
    }

    /** Sends the request and waits for the response; an error response is thrown as PBRPCException. */
    @SneakyThrows
    public ACCOUNTING.GetAccountingResponse getAccounting(ACCOUNTING.GetAccountingRequest request) {
        // @SneakyThrows lets the checked PBRPCException from getResponse escape without appearing
        // in the signature.
        RpcControl control = RpcControl.create(ACCOUNTING.GetAccountingResponse.getDefaultInstance());
        getAccounting(request, control);
        return (ACCOUNTING.GetAccountingResponse) control.getResponse();
    }

    public void getTopConsumer(ACCOUNTING.GetTopConsumerRequest request, RpcControl control) {
        // Procedure id 2 must match getTopConsumer on the server side.
        channel.send(INTERFACE_ID, 2, request, null, control, null, RpcChannel.DEFAULT);
    }

    /** Sends the request and waits for the response; an error response is thrown as PBRPCException. */
    @SneakyThrows
    public ACCOUNTING.GetTopConsumerResponse getTopConsumer(ACCOUNTING.GetTopConsumerRequest request) {
        RpcControl control = RpcControl.create(ACCOUNTING.GetTopConsumerResponse.getDefaultInstance());
        getTopConsumer(request, control);
        return (ACCOUNTING.GetTopConsumerResponse) control.getResponse();
    }
}
