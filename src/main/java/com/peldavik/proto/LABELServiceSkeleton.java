/*
 * Maps three procedure ids, 1 to 3, across call(), getProcName() and getRequestMessageForProc(),
 * which have to stay in step. Unlike the KEYSTORE pair, LABELServiceClient keeps its own
 * INTERFACE_ID instead of reading Declaration.INTERFACE_ID. The two constants, both 50, therefore
 * have to be changed together.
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
 * Server-side base for the LABEL RPC service. A subclass implements one method per procedure, and
 * call() routes each incoming request to the matching method by its procedure id (the ids
 * LABELServiceClient sends).
 */
public abstract class LABELServiceSkeleton implements RpcMethod {

    private final RpcDeclaration declaration = new Declaration();

    @Override
    public RpcDeclaration getDeclaration() {
        return declaration;
    }

    /**
     * All three handlers declare ErrorResponseException, which call() lets pass to its caller
     * uncaught.
     */
    public abstract void getLabels(LABEL.GetLabelsRequest request, RpcContext ctx) throws ErrorResponseException;

    public abstract void setLabels(LABEL.SetLabelsRequest request, RpcContext ctx) throws ErrorResponseException;

    public abstract void deleteLabels(LABEL.DeleteLabelsRequest request, RpcContext ctx) throws ErrorResponseException;

    @Override
    public void call(int procId, RpcContext ctx, Message message, ReusableBuffer payload)
            throws RetryableException, ErrorResponseException {
        // The casts rely on the message having been decoded with the prototype
        // getRequestMessageForProc gives for the same id, for example id 2 with SetLabelsRequest;
        // any other id, such as 4, becomes an INVALID_PROC_ID error response.
        switch (procId) {
            case 1:
                getLabels((LABEL.GetLabelsRequest) message, ctx);
                break;
            case 2:
                setLabels((LABEL.SetLabelsRequest) message, ctx);
                break;
            case 3:
                deleteLabels((LABEL.DeleteLabelsRequest) message, ctx);
                break;
            default:
                throw new ErrorResponseException(RPC.ErrorType.INVALID_PROC_ID, "Unknown procedure id: " + procId);
        }
    }

    /**
     * The LABEL interface: its id, and the name and request type of each procedure id.
     */
    public static final class Declaration extends RpcDeclaration {

        /**
         * Not referenced by LABELServiceClient, which sends with its own constant of the same
         * value 50.
         */
        public static final int INTERFACE_ID = 50;

        @Override
        public long getInterfaceId() {
            return INTERFACE_ID;
        }

        @Override
        public String getInterfaceName() {
            return "LABEL";
        }

        @Override
        public String getProcName(int procId) {
            switch (procId) {
                case 1:
                    return "getLabels";
                case 2:
                    return "setLabels";
                case 3:
                    return "deleteLabels";
                default:
                    return "unknown(" + procId + ")";
            }
        }

        @Override
        public Message getRequestMessageForProc(int procId) {
            // Gives the shared default instance as decoding prototype for ids 1 to 3 and null for
            // every other id.
            switch (procId) {
                case 1:
                    return LABEL.GetLabelsRequest.getDefaultInstance();
                case 2:
                    return LABEL.SetLabelsRequest.getDefaultInstance();
                case 3:
                    return LABEL.DeleteLabelsRequest.getDefaultInstance();
                default:
                    return null;
            }
        }
    }
}
