package com.peldavik.proto;

import com.peldavik.foundation.PBRPCException;
import com.peldavik.foundation.pbrpc.client.RpcControl;
import com.peldavik.rpc.RpcChannel;

import lombok.SneakyThrows;

/**
 * Client side of the MAINTENANCEAPI RPC service: each method sends its request through the channel; the
 * response, or the error, reaches the caller through the given RpcControl (created with the default
 * instance of the response type).
 */
public class MAINTENANCEAPIServiceClient {

    private final RpcChannel channel;

    public MAINTENANCEAPIServiceClient(RpcChannel channel) {
        this.channel = channel;
    }

    public void startTask(MAINTENANCEAPI.StartTaskRequest request, RpcControl control) {
        // Ids 1 to 7 here must match the cases in MAINTENANCEAPIServiceSkeleton.call. The
        // interface id is read from its Declaration, so both sides share one constant.
        channel.send(MAINTENANCEAPIServiceSkeleton.Declaration.INTERFACE_ID, 1, request, null, control, null, RpcChannel.DEFAULT);
    }

    /** Sends the request and waits for the response; an error response is thrown as PBRPCException. */
    @SneakyThrows
    public MAINTENANCEAPI.StartTaskResponse startTask(MAINTENANCEAPI.StartTaskRequest request) {
        // @SneakyThrows rethrows the checked PBRPCException from getResponse undeclared, so
        // callers are not made to catch it. The control was built with StartTaskResponse, so the
        // cast holds.
        RpcControl control = RpcControl.create(MAINTENANCEAPI.StartTaskResponse.getDefaultInstance());
        startTask(request, control);
        return (MAINTENANCEAPI.StartTaskResponse) control.getResponse();
    }

    public void stopTask(MAINTENANCEAPI.StopTaskRequest request, RpcControl control) {
        channel.send(MAINTENANCEAPIServiceSkeleton.Declaration.INTERFACE_ID, 2, request, null, control, null, RpcChannel.DEFAULT);
    }

    /** Sends the request and waits for the response; an error response is thrown as PBRPCException. */
    public MAINTENANCEAPI.StopTaskResponse stopTask(MAINTENANCEAPI.StopTaskRequest request) throws PBRPCException {
        // Here PBRPCException is declared rather than sneaked, so callers must handle it;
        // getTaskCount does the same.
        RpcControl control = RpcControl.create(MAINTENANCEAPI.StopTaskResponse.getDefaultInstance());
        stopTask(request, control);
        return (MAINTENANCEAPI.StopTaskResponse) control.getResponse();
    }

    public void getTasks(MAINTENANCEAPI.GetTasksRequest request, RpcControl control) {
        channel.send(MAINTENANCEAPIServiceSkeleton.Declaration.INTERFACE_ID, 3, request, null, control, null, RpcChannel.DEFAULT);
    }

    /** Sends the request and waits for the response; an error response is thrown as PBRPCException. */
    @SneakyThrows
    public MAINTENANCEAPI.GetTasksResponse getTasks(MAINTENANCEAPI.GetTasksRequest request) {
        RpcControl control = RpcControl.create(MAINTENANCEAPI.GetTasksResponse.getDefaultInstance());
        getTasks(request, control);
        return (MAINTENANCEAPI.GetTasksResponse) control.getResponse();
    }

    public void dumpPersistentTaskStates(MAINTENANCEAPI.DumpPersistentTaskStatesRequest request, RpcControl control) {
        // dumpPersistentTaskStates has no waiting overload; callers pass their own RpcControl.
        channel.send(MAINTENANCEAPIServiceSkeleton.Declaration.INTERFACE_ID, 4, request, null, control, null, RpcChannel.DEFAULT);
    }

    public void getTaskCount(MAINTENANCEAPI.GetTaskCountRequest request, RpcControl control) {
        channel.send(MAINTENANCEAPIServiceSkeleton.Declaration.INTERFACE_ID, 5, request, null, control, null, RpcChannel.DEFAULT);
    }

    /** Sends the request and waits for the response; an error response is thrown as PBRPCException. */
    public MAINTENANCEAPI.GetTaskCountResponse getTaskCount(MAINTENANCEAPI.GetTaskCountRequest request) throws PBRPCException {
        // Cast holds because the control was created with GetTaskCountResponse.
        RpcControl control = RpcControl.create(MAINTENANCEAPI.GetTaskCountResponse.getDefaultInstance());
        getTaskCount(request, control);
        return (MAINTENANCEAPI.GetTaskCountResponse) control.getResponse();
    }

    public void resumeTask(MAINTENANCEAPI.ResumeTaskRequest request, RpcControl control) {
        channel.send(MAINTENANCEAPIServiceSkeleton.Declaration.INTERFACE_ID, 6, request, null, control, null, RpcChannel.DEFAULT);
    }

    /** Sends the request and waits for the response; an error response is thrown as PBRPCException. */
    @SneakyThrows
    public MAINTENANCEAPI.ResumeTaskResponse resumeTask(MAINTENANCEAPI.ResumeTaskRequest request) {
        // Same pattern as startTask: checked errors leave undeclared through @SneakyThrows.
        RpcControl control = RpcControl.create(MAINTENANCEAPI.ResumeTaskResponse.getDefaultInstance());
        resumeTask(request, control);
        return (MAINTENANCEAPI.ResumeTaskResponse) control.getResponse();
    }

    public void retryTask(MAINTENANCEAPI.RetryTaskRequest request, RpcControl control) {
        channel.send(MAINTENANCEAPIServiceSkeleton.Declaration.INTERFACE_ID, 7, request, null, control, null, RpcChannel.DEFAULT);
    }

    /** Sends the request and waits for the response; an error response is thrown as PBRPCException. */
    @SneakyThrows
    public MAINTENANCEAPI.RetryTaskResponse retryTask(MAINTENANCEAPI.RetryTaskRequest request) {
        RpcControl control = RpcControl.create(MAINTENANCEAPI.RetryTaskResponse.getDefaultInstance());
        retryTask(request, control);
        return (MAINTENANCEAPI.RetryTaskResponse) control.getResponse();
    }
}
