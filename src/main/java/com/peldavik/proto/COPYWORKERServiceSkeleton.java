package com.peldavik.proto;

import com.google.protobuf.Message;
import com.peldavik.database.transaction.RetryableException;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.buffer.ReusableBuffer;
import com.peldavik.rpc.RpcContext;
import com.peldavik.rpc.RpcDeclaration;
import com.peldavik.rpc.RpcMethod;

/**
 * Server-side base for the COPYWORKER RPC service. A subclass implements one method per procedure, and
 * call() routes each incoming request to the matching method by its procedure id.
 */
public abstract class COPYWORKERServiceSkeleton implements RpcMethod {

    /**
     * There is one Declaration per skeleton instance. It gives the request type each id's message
     * is decoded into before call() runs.
     */
    private final RpcDeclaration declaration = new Declaration();

    @Override
    public RpcDeclaration getDeclaration() {
        return declaration;
    }

    /**
     * Unlike CONFIGURATION's handlers, these declare no throws clause.
     */
    public abstract void startCopy(COPYWORKER.StartCopyRequest request, RpcContext ctx);

    public abstract void cancelCopy(COPYWORKER.CancelCopyRequest request, RpcContext ctx);

    public abstract void getCopyStatus(COPYWORKER.GetCopyStatusRequest request, RpcContext ctx);

    public abstract void getAllCopyJobs(COPYWORKER.GetAllCopyJobsRequest request, RpcContext ctx);

    /**
     * The message was decoded with the request type the declaration names for the id; the payload
     * reaches only the procedures that take data.
     */
    @Override
    public void call(int procId, RpcContext ctx, Message message, ReusableBuffer payload)
            throws RetryableException, ErrorResponseException {
        // The cases must match the ids in both Declaration switches and in
        // COPYWORKERServiceClient. No COPYWORKER procedure takes data, so payload is not passed
        // on.
        switch (procId) {
            case 1:
                startCopy((COPYWORKER.StartCopyRequest) message, ctx);
                break;
            case 2:
                cancelCopy((COPYWORKER.CancelCopyRequest) message, ctx);
                break;
            case 3:
                getCopyStatus((COPYWORKER.GetCopyStatusRequest) message, ctx);
                break;
            case 4:
                getAllCopyJobs((COPYWORKER.GetAllCopyJobsRequest) message, ctx);
                break;
            default:
                // An id outside 1 to 4 fails here. For such an id getRequestMessageForProc returns
                // null and getProcName returns "unknown(<id>)".
                throw new ErrorResponseException(RPC.ErrorType.INVALID_PROC_ID, "Unknown procedure id: " + procId);
        }
    }

    /**
     * The COPYWORKER interface: its id, and the name and request type of each procedure id.
     */
    public static final class Declaration extends RpcDeclaration {

        /**
         * COPYWORKERServiceClient reads this constant on every send, so changing it changes the
         * client's id as well.
         */
        public static final int INTERFACE_ID = 30;

        @Override
        public long getInterfaceId() {
            return INTERFACE_ID;
        }

        @Override
        public String getInterfaceName() {
            return "COPYWORKER";
        }

        @Override
        public String getProcName(int procId) {
            switch (procId) {
                case 1:
                    return "startCopy";
                case 2:
                    return "cancelCopy";
                case 3:
                    return "getCopyStatus";
                case 4:
                    return "getAllCopyJobs";
                default:
                    return "unknown(" + procId + ")";
            }
        }

        @Override
        public Message getRequestMessageForProc(int procId) {
            // Each type must be the one call() casts to for the same id. An unknown id gives null.
            switch (procId) {
                case 1:
                    return COPYWORKER.StartCopyRequest.getDefaultInstance();
                case 2:
                    return COPYWORKER.CancelCopyRequest.getDefaultInstance();
                case 3:
                    return COPYWORKER.GetCopyStatusRequest.getDefaultInstance();
                case 4:
                    return COPYWORKER.GetAllCopyJobsRequest.getDefaultInstance();
                default:
                    return null;
            }
        }
    }
}
