package com.peldavik.proto;

import com.peldavik.foundation.pbrpc.client.RpcControl;
import com.peldavik.rpc.RpcChannel;

import lombok.SneakyThrows;

/**
 * Client side of the LABEL RPC service: each method sends its request through the channel; the
 * response, or the error, reaches the caller through the given RpcControl (created with the default
 * instance of the response type).
 */
public class LABELServiceClient {

    /**
     * Must equal LABELServiceSkeleton.Declaration.INTERFACE_ID, which holds the same number on its
     * own; the two constants must stay in step.
     */
    public static final int INTERFACE_ID = 50;

    private final RpcChannel channel;

    public LABELServiceClient(RpcChannel channel) {
        this.channel = channel;
    }

    public void getLabels(LABEL.GetLabelsRequest request, RpcControl control) {
        // Procedure id 1 must match the getLabels case in LABELServiceSkeleton.call; setLabels and
        // deleteLabels use 2 and 3 the same way.
        channel.send(INTERFACE_ID, 1, request, null, control, null, RpcChannel.DEFAULT);
    }

    /** Sends the request and waits for the response; an error response is thrown as PBRPCException. */
    @SneakyThrows
    public LABEL.GetLabelsResponse getLabels(LABEL.GetLabelsRequest request) {
        // @SneakyThrows lets the checked exception from getResponse escape without a throws
        // clause. The control is built with this response type, so the cast below holds.
        RpcControl control = RpcControl.create(LABEL.GetLabelsResponse.getDefaultInstance());
        getLabels(request, control);
        return (LABEL.GetLabelsResponse) control.getResponse();
    }

    public void setLabels(LABEL.SetLabelsRequest request, RpcControl control) {
        channel.send(INTERFACE_ID, 2, request, null, control, null, RpcChannel.DEFAULT);
    }

    /** Sends the request and waits for the response; an error response is thrown as PBRPCException. */
    @SneakyThrows
    public LABEL.SetLabelsResponse setLabels(LABEL.SetLabelsRequest request) {
        RpcControl control = RpcControl.create(LABEL.SetLabelsResponse.getDefaultInstance());
        setLabels(request, control);
        return (LABEL.SetLabelsResponse) control.getResponse();
    }

    public void deleteLabels(LABEL.DeleteLabelsRequest request, RpcControl control) {
        channel.send(INTERFACE_ID, 3, request, null, control, null, RpcChannel.DEFAULT);
    }

    /** Sends the request and waits for the response; an error response is thrown as PBRPCException. */
    @SneakyThrows
    public LABEL.DeleteLabelsResponse deleteLabels(LABEL.DeleteLabelsRequest request) {
        RpcControl control = RpcControl.create(LABEL.DeleteLabelsResponse.getDefaultInstance());
        deleteLabels(request, control);
        return (LABEL.DeleteLabelsResponse) control.getResponse();
    }
}
