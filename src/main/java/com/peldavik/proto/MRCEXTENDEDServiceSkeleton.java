package com.peldavik.proto;

import com.google.protobuf.Message;
import com.peldavik.database.transaction.RetryableException;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.buffer.ReusableBuffer;
import com.peldavik.rpc.RpcContext;
import com.peldavik.rpc.RpcDeclaration;
import com.peldavik.rpc.RpcMethod;

/**
 * Server-side base for the MRCEXTENDED RPC service. A subclass implements one method per procedure, and
 * call() routes each incoming request to the matching method by its procedure id.
 */
public abstract class MRCEXTENDEDServiceSkeleton implements RpcMethod {

    /**
     * One declaration is built per skeleton instance and the same object is returned on every
     * getDeclaration call.
     */
    private final RpcDeclaration declaration = new Declaration();

    @Override
    public RpcDeclaration getDeclaration() {
        return declaration;
    }

    public abstract void getOrCreateDirectory(MRCEXTENDED.GetOrCreateDirectoryRequest request, RpcContext ctx) throws ErrorResponseException;

    public abstract void createTmpFile(MRCEXTENDED.CreateTmpFileRequest request, RpcContext ctx);

    public abstract void setMetadata(MRCEXTENDED.SetMetadataRequest request, RpcContext ctx) throws ErrorResponseException;

    /**
     * The message was decoded with the request type the declaration names for the id; the payload
     * reaches only the procedures that take data.
     */
    @Override
    public void call(int procId, RpcContext ctx, Message message, ReusableBuffer payload)
            throws RetryableException, ErrorResponseException {
        // Each case number must name the same procedure that getProcName and
        // getRequestMessageForProc give for that id. Otherwise the cast below meets a message of
        // another type and throws ClassCastException.
        switch (procId) {
            case 1:
                getOrCreateDirectory((MRCEXTENDED.GetOrCreateDirectoryRequest) message, ctx);
                break;
            case 2:
                createTmpFile((MRCEXTENDED.CreateTmpFileRequest) message, ctx);
                break;
            case 3:
                setMetadata((MRCEXTENDED.SetMetadataRequest) message, ctx);
                break;
            default:
                // Any id other than 1 to 3, including 0 and negative ids, is answered with an
                // INVALID_PROC_ID error and never reaches a subclass.
                throw new ErrorResponseException(RPC.ErrorType.INVALID_PROC_ID, "Unknown procedure id: " + procId);
        }
    }

    /**
     * The MRCEXTENDED interface: its id, and the name and request type of each procedure id.
     */
    public static final class Declaration extends RpcDeclaration {

        /**
         * This number stays 5 for as long as peers address the service by it.
         */
        public static final int INTERFACE_ID = 5;

        @Override
        public long getInterfaceId() {
            return INTERFACE_ID;
        }

        @Override
        public String getInterfaceName() {
            return "MRCEXTENDED";
        }

        @Override
        public String getProcName(int procId) {
            switch (procId) {
                case 1:
                    return "getOrCreateDirectory";
                case 2:
                    return "createTmpFile";
                case 3:
                    return "setMetadata";
                default:
                    // An unknown id still yields a name, so logging a bad request does not fail.
                    return "unknown(" + procId + ")";
            }
        }

        @Override
        public Message getRequestMessageForProc(int procId) {
            switch (procId) {
                case 1:
                    return MRCEXTENDED.GetOrCreateDirectoryRequest.getDefaultInstance();
                case 2:
                    return MRCEXTENDED.CreateTmpFileRequest.getDefaultInstance();
                case 3:
                    return MRCEXTENDED.SetMetadataRequest.getDefaultInstance();
                default:
                    // null means no request type exists for the id.
                    return null;
            }
        }
    }
}
