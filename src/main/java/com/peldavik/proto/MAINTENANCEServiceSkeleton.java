/*
 * Dispatches MAINTENANCE requests on the server. Declaration maps procedure ids 1 to 3 to a name
 * and a request prototype, and call() casts the decoded message to that type and invokes
 * startTask, queryTask or stopTask. The interface id is taken from MAINTENANCEServiceClient, so
 * client and server share one constant, 31.
 */
package com.peldavik.proto;

import com.google.protobuf.Message;
import com.peldavik.database.transaction.RetryableException;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.buffer.ReusableBuffer;
import com.peldavik.rpc.RpcContext;
import com.peldavik.rpc.RpcDeclaration;
import com.peldavik.rpc.RpcMethod;

/**
 * Server-side base for the MAINTENANCE RPC service. A subclass implements one method per procedure, and
 * call() routes each incoming request to the matching method by its procedure id.
 */
public abstract class MAINTENANCEServiceSkeleton implements RpcMethod {

    /**
     * Created once per skeleton; getDeclaration() always hands back this same object.
     */
    private final RpcDeclaration declaration = new Declaration();

    @Override
    public RpcDeclaration getDeclaration() {
        return declaration;
    }

    public abstract void startTask(MAINTENANCE.StartTaskRequest request, RpcContext ctx);

    public abstract void queryTask(MAINTENANCE.QueryTaskRequest request, RpcContext ctx);

    public abstract void stopTask(MAINTENANCE.StopTaskRequest request, RpcContext ctx);

    /**
     * The message was decoded with the request type the declaration names for the id.
     */
    @Override
    public void call(int procId, RpcContext ctx, Message message, ReusableBuffer payload)
            throws RetryableException, ErrorResponseException {
        // Each case casts to the type that Declaration names for the same id, so the two switches
        // must change together. For example, id 3 becomes a StopTaskRequest for stopTask.
        switch (procId) {
            case 1:
                startTask((MAINTENANCE.StartTaskRequest) message, ctx);
                break;
            case 2:
                queryTask((MAINTENANCE.QueryTaskRequest) message, ctx);
                break;
            case 3:
                stopTask((MAINTENANCE.StopTaskRequest) message, ctx);
                break;
            // Any other id, such as 0 or 4, becomes an INVALID_PROC_ID error response.
            default:
                throw new ErrorResponseException(RPC.ErrorType.INVALID_PROC_ID, "Unknown procedure id: " + procId);
        }
    }

    /**
     * The MAINTENANCE interface: its id, and the name and request type of each procedure id.
     */
    public static final class Declaration extends RpcDeclaration {

        /**
         * Changing MAINTENANCEServiceClient.INTERFACE_ID moves the server's interface id along
         * with it.
         */
        public static final int INTERFACE_ID = MAINTENANCEServiceClient.INTERFACE_ID;

        @Override
        public long getInterfaceId() {
            return INTERFACE_ID;
        }

        @Override
        public String getInterfaceName() {
            return "MAINTENANCE";
        }

        @Override
        public String getProcName(int procId) {
            switch (procId) {
                case 1:
                    return "startTask";
                case 2:
                    return "queryTask";
                case 3:
                    return "stopTask";
                default:
                    // Gives a label such as "unknown(4)" rather than an exception.
                    return "unknown(" + procId + ")";
            }
        }

        @Override
        public Message getRequestMessageForProc(int procId) {
            // The returned default instance only sets the type the incoming request is decoded
            // into; it carries no field values.
            switch (procId) {
                case 1:
                    return MAINTENANCE.StartTaskRequest.getDefaultInstance();
                case 2:
                    return MAINTENANCE.QueryTaskRequest.getDefaultInstance();
                case 3:
                    return MAINTENANCE.StopTaskRequest.getDefaultInstance();
                default:
                    // Ids other than 1 to 3 have no request template, matching the error branch in
                    // call().
                    return null;
            }
        }
    }
}
