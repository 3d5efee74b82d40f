package com.peldavik.proto;

import com.peldavik.foundation.pbrpc.client.RpcControl;
import com.peldavik.rpc.RpcChannel;

import lombok.SneakyThrows;

/**
 * Client side of the NETWORKTESTMGMT RPC service: each method sends its request through the channel; the
 * response, or the error, reaches the caller through the given RpcControl (created with the default
 * instance of the response type).
 */
public class NETWORKTESTMGMTServiceClient {

    /**
     * Must equal NETWORKTESTMGMTServiceSkeleton.Declaration.INTERFACE_ID (53). The value is kept
     * here as a separate copy.
     */
    public static final int INTERFACE_ID = 53;

    private final RpcChannel channel;

    public NETWORKTESTMGMTServiceClient(RpcChannel channel) {
        this.channel = channel;
    }

    public void startNetworkTest(NETWORKTESTMGMT.StartNetworkTestRequest request, RpcControl control) {
        // Procedure ids 1 to 5 below follow the cases in the skeleton's call(). Changing one side
        // alone routes requests to the wrong procedure.
        channel.send(INTERFACE_ID, 1, request, null, control, null, RpcChannel.DEFAULT);
    }

    /** Sends the request and waits for the response; an error response is thrown as PBRPCException. */
    @SneakyThrows
    public NETWORKTESTMGMT.StartNetworkTestResponse startNetworkTest(NETWORKTESTMGMT.StartNetworkTestRequest request) {
        // Created with the response type's default instance, so getResponse() yields a
        // StartNetworkTestResponse for the cast. @SneakyThrows lets its checked exception pass
        // undeclared.
        RpcControl control = RpcControl.create(NETWORKTESTMGMT.StartNetworkTestResponse.getDefaultInstance());
        startNetworkTest(request, control);
        return (NETWORKTESTMGMT.StartNetworkTestResponse) control.getResponse();
    }

    public void cancelNetworkTest(NETWORKTESTMGMT.CancelNetworkTestRequest request, RpcControl control) {
        channel.send(INTERFACE_ID, 2, request, null, control, null, RpcChannel.DEFAULT);
    }

    /** Sends the request and waits for the response; an error response is thrown as PBRPCException. */
    @SneakyThrows
    public NETWORKTESTMGMT.CancelNetworkTestResponse cancelNetworkTest(NETWORKTESTMGMT.CancelNetworkTestRequest request) {
        RpcControl control = RpcControl.create(NETWORKTESTMGMT.CancelNetworkTestResponse.getDefaultInstance());
        cancelNetworkTest(request, control);
        return (NETWORKTESTMGMT.CancelNetworkTestResponse) control.getResponse();
    }

    public void getNetworkTestResult(NETWORKTESTMGMT.GetNetworkTestResultRequest request, RpcControl control) {
        channel.send(INTERFACE_ID, 3, request, null, control, null, RpcChannel.DEFAULT);
    }

    /** Sends the request and waits for the response; an error response is thrown as PBRPCException. */
    @SneakyThrows
    public NETWORKTESTMGMT.GetNetworkTestResultResponse getNetworkTestResult(NETWORKTESTMGMT.GetNetworkTestResultRequest request) {
        RpcControl control = RpcControl.create(NETWORKTESTMGMT.GetNetworkTestResultResponse.getDefaultInstance());
        getNetworkTestResult(request, control);
        return (NETWORKTESTMGMT.GetNetworkTestResultResponse) control.getResponse();
    }

    public void streamConnectionTestJobs(NETWORKTESTMGMT.StreamConnectionTestJobsRequest request, RpcControl control) {
        // This procedure has only this form, so its result comes back solely through the given
        // control.
        channel.send(INTERFACE_ID, 4, request, null, control, null, RpcChannel.DEFAULT);
    }

    public void reportConnectionTestJobResult(NETWORKTESTMGMT.ReportConnectionTestJobResultRequest request, RpcControl control) {
        channel.send(INTERFACE_ID, 5, request, null, control, null, RpcChannel.DEFAULT);
    }

    /** Sends the request and waits for the response; an error response is thrown as PBRPCException. */
    @SneakyThrows
    public NETWORKTESTMGMT.ReportConnectionTestJobResultResponse reportConnectionTestJobResult(NETWORKTESTMGMT.ReportConnectionTestJobResultRequest request) {
        RpcControl control = RpcControl.create(NETWORKTESTMGMT.ReportConnectionTestJobResultResponse.getDefaultInstance());
        reportConnectionTestJobResult(request, control);
        return (NETWORKTESTMGMT.ReportConnectionTestJobResultResponse) control.getResponse();
    }
}
