/*
 * Each handler makes one call to the StatusComponentWrapper and answers through the RpcContext; an
 * ErrorResponseException becomes the error response it carries.
 */
package com.peldavik.maintenance;

import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.proto.MAINTENANCE;
import com.peldavik.proto.MAINTENANCEServiceSkeleton;
import com.peldavik.rpc.ErrorResponses;
import com.peldavik.rpc.RpcContext;

/**
 * The MAINTENANCE RPC interface of a service: hands the registry's start, query and stop requests
 * to the service's {@link StatusComponentWrapper} and sends back the answers.
 */
public class RpcHandlerWrapper extends MAINTENANCEServiceSkeleton {

    private final StatusComponentWrapper status;

    public RpcHandlerWrapper(StatusComponentWrapper status) {
        this.status = status;
    }

    @Override
    public void startTask(MAINTENANCE.StartTaskRequest req, RpcContext ctx) {
        // An empty default response acknowledges the start, also when a task of the same id was
        // still running and was left as is.
        try {
            status.startTask(req);
            ctx.sendResponse(MAINTENANCE.StartTaskResponse.getDefaultInstance(), null);
        } catch (ErrorResponseException e) {
            ctx.sendErrorResponse(e.getErrorResponse());
        } catch (IllegalArgumentException e) {
            // An IllegalArgumentException is sent as an invalid-arguments error carrying its
            // message.
            ctx.sendErrorResponse(ErrorResponses.invalidArguments(e.getMessage()));
        }
    }

    @Override
    public void queryTask(MAINTENANCE.QueryTaskRequest req, RpcContext ctx) {
        // Unknown ids are left out, so the answer can hold fewer states than ids were asked for;
        // this call has no error path.
        ctx.sendResponse(MAINTENANCE.QueryTaskResponse.newBuilder()
                .addAllTask(status.queryTask(req)).build(), null);
    }

    @Override
    public void stopTask(MAINTENANCE.StopTaskRequest req, RpcContext ctx) {
        // An id this service does not know makes stopTask throw ENTITY_NOT_FOUND, which reaches
        // the caller as an error response.
        try {
            ctx.sendResponse(MAINTENANCE.StopTaskResponse.newBuilder()
                    .setTaskState(status.stopTask(req.getTaskId())).build(), null);
        } catch (ErrorResponseException e) {
            ctx.sendErrorResponse(e.getErrorResponse());
        }
    }
}
