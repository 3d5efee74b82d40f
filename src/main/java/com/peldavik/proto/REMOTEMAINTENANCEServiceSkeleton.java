/*
 * Routes REMOTEMAINTENANCE requests by procedure id 1 to 6 to six abstract handlers, and declares
 * the interface as id 33 through a nested declaration. For each id, the request type the
 * declaration returns is the type call() casts to. REMOTEMAINTENANCEServiceClient sends the same
 * ids, so the client, call() and both declaration switches must change together. The payload
 * buffer reaches none of the handlers.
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
 * Server-side base for the REMOTEMAINTENANCE RPC service. A subclass implements one method per procedure, and
 * call() routes each incoming request to the matching method by its procedure id.
 */
public abstract class REMOTEMAINTENANCEServiceSkeleton implements RpcMethod {

    /**
     * The declaration is created once per skeleton and returned unchanged by getDeclaration.
     */
    private final RpcDeclaration declaration = new Declaration();

    @Override
    public RpcDeclaration getDeclaration() {
        return declaration;
    }

    public abstract void catchUpSegment(REMOTEMAINTENANCE.CatchUpSegmentRequest request, RpcContext ctx);

    public abstract void rebuildObject(REMOTEMAINTENANCE.RebuildObjectRequest request, RpcContext ctx);

    public abstract void rebuildStripes(REMOTEMAINTENANCE.RebuildStripesRequest request, RpcContext ctx);

    public abstract void checkConsistency(REMOTEMAINTENANCE.CheckConsistencyRequest request, RpcContext ctx);

    public abstract void mergeUnderlayVersion(REMOTEMAINTENANCE.MergeUnderlayVersionRequest request, RpcContext ctx);

    /**
     * This is the only handler here that declares ErrorResponseException. The other five can fail
     * only with unchecked exceptions, which call() does not catch.
     */
    public abstract void convertFile(REMOTEMAINTENANCE.ConvertFileRequest request, RpcContext ctx) throws ErrorResponseException;

    /**
     * The message was decoded with the request type the declaration names for the id; the payload
     * reaches only the procedures that take data.
     */
    @Override
    public void call(int procId, RpcContext ctx, Message message, ReusableBuffer payload)
            throws RetryableException, ErrorResponseException {
        // A message whose type does not match the id fails its cast with ClassCastException before
        // the handler runs. For example, id 6 requires a ConvertFileRequest.
        switch (procId) {
            case 1:
                catchUpSegment((REMOTEMAINTENANCE.CatchUpSegmentRequest) message, ctx);
                break;
            case 2:
                rebuildObject((REMOTEMAINTENANCE.RebuildObjectRequest) message, ctx);
                break;
            case 3:
                rebuildStripes((REMOTEMAINTENANCE.RebuildStripesRequest) message, ctx);
                break;
            case 4:
                checkConsistency((REMOTEMAINTENANCE.CheckConsistencyRequest) message, ctx);
                break;
            case 5:
                mergeUnderlayVersion((REMOTEMAINTENANCE.MergeUnderlayVersionRequest) message, ctx);
                break;
            case 6:
                convertFile((REMOTEMAINTENANCE.ConvertFileRequest) message, ctx);
                break;
            default:
                // Ids outside 1 to 6, such as 0 or 7, end here with INVALID_PROC_ID, and the text
                // carries the received id.
                throw new ErrorResponseException(RPC.ErrorType.INVALID_PROC_ID, "Unknown procedure id: " + procId);
        }
    }

    /**
     * The REMOTEMAINTENANCE interface: its id, and the name and request type of each procedure id.
     */
    public static final class Declaration extends RpcDeclaration {

        /**
         * The client reads this constant rather than repeating 33, so both sides address the same
         * interface.
         */
        public static final int INTERFACE_ID = 33;

        @Override
        public long getInterfaceId() {
            return INTERFACE_ID;
        }

        @Override
        public String getInterfaceName() {
            return "REMOTEMAINTENANCE";
        }

        @Override
        public String getProcName(int procId) {
            // An unknown id still gets a name, such as "unknown(7)", so this method never returns
            // null.
            switch (procId) {
                case 1:
                    return "catchUpSegment";
                case 2:
                    return "rebuildObject";
                case 3:
                    return "rebuildStripes";
                case 4:
                    return "checkConsistency";
                case 5:
                    return "mergeUnderlayVersion";
                case 6:
                    return "convertFile";
                default:
                    return "unknown(" + procId + ")";
            }
        }

        @Override
        public Message getRequestMessageForProc(int procId) {
            // Unlike getProcName, this method returns null for an unknown id. Callers that decode
            // a request with the result must handle that case.
            switch (procId) {
                case 1:
                    return REMOTEMAINTENANCE.CatchUpSegmentRequest.getDefaultInstance();
                case 2:
                    return REMOTEMAINTENANCE.RebuildObjectRequest.getDefaultInstance();
                case 3:
                    return REMOTEMAINTENANCE.RebuildStripesRequest.getDefaultInstance();
                case 4:
                    return REMOTEMAINTENANCE.CheckConsistencyRequest.getDefaultInstance();
                case 5:
                    return REMOTEMAINTENANCE.MergeUnderlayVersionRequest.getDefaultInstance();
                case 6:
                    return REMOTEMAINTENANCE.ConvertFileRequest.getDefaultInstance();
                default:
                    return null;
            }
        }
    }
}
