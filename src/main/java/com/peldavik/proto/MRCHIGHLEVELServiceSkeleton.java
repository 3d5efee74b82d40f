/*
 * Dispatches MRCHIGHLEVEL requests on the server to six abstract handlers chosen by procedure id.
 * Declaration holds the interface id 4 and, for ids 1 to 6, the handler name and the request
 * prototype. call() casts the already decoded message to that prototype's type and calls the
 * handler. The name, the prototype and the call() case for an id must agree, since a mismatch
 * shows up as a failed cast at call time.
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
 * Server-side base for the MRCHIGHLEVEL RPC service. A subclass implements one method per procedure, and
 * call() routes each incoming request to the matching method by its procedure id.
 */
public abstract class MRCHIGHLEVELServiceSkeleton implements RpcMethod {

    /**
     * One Declaration per skeleton, shared by every caller of getDeclaration().
     */
    private final RpcDeclaration declaration = new Declaration();

    @Override
    public RpcDeclaration getDeclaration() {
        return declaration;
    }

    public abstract void renew_multiple_external_urls(MRCHIGHLEVEL.RenewMultipleExternalUrlsRequest request, RpcContext ctx);

    public abstract void renew_multiple_credentials(MRCHIGHLEVEL.RenewMultipleCredentialsRequest request, RpcContext ctx);

    public abstract void update_file_size(MRCHIGHLEVEL.UpdateFileSizeRequest request, RpcContext ctx);

    /**
     * ftruncate, get_or_create_segment and getFileSizeAndTruncateEpoch may throw
     * ErrorResponseException, which call() passes on unchanged. The first three handlers declare
     * no checked exceptions, so an implementation of them cannot throw one without changing its
     * signature here.
     */
    public abstract void ftruncate(MRCHIGHLEVEL.FTruncateRequest request, RpcContext ctx) throws ErrorResponseException;

    public abstract void get_or_create_segment(MRCHIGHLEVEL.GetOrCreateSegmentRequest request, RpcContext ctx) throws ErrorResponseException;

    public abstract void getFileSizeAndTruncateEpoch(MRCHIGHLEVEL.GetFileSizeAndTruncateEpochRequest request, RpcContext ctx) throws ErrorResponseException;

    /**
     * The message was decoded with the request type the declaration names for the id; the payload
     * reaches only the procedures that take data.
     */
    @Override
    public void call(int procId, RpcContext ctx, Message message, ReusableBuffer payload)
            throws RetryableException, ErrorResponseException {
        // For example, procId 5 turns the message into a GetOrCreateSegmentRequest and runs
        // get_or_create_segment. Each break keeps an id to exactly one handler.
        switch (procId) {
            case 1:
                renew_multiple_external_urls((MRCHIGHLEVEL.RenewMultipleExternalUrlsRequest) message, ctx);
                break;
            case 2:
                renew_multiple_credentials((MRCHIGHLEVEL.RenewMultipleCredentialsRequest) message, ctx);
                break;
            case 3:
                update_file_size((MRCHIGHLEVEL.UpdateFileSizeRequest) message, ctx);
                break;
            case 4:
                ftruncate((MRCHIGHLEVEL.FTruncateRequest) message, ctx);
                break;
            case 5:
                get_or_create_segment((MRCHIGHLEVEL.GetOrCreateSegmentRequest) message, ctx);
                break;
            case 6:
                getFileSizeAndTruncateEpoch((MRCHIGHLEVEL.GetFileSizeAndTruncateEpochRequest) message, ctx);
                break;
            // Ids outside 1 to 6 never reach a handler and are reported as INVALID_PROC_ID.
            default:
                throw new ErrorResponseException(RPC.ErrorType.INVALID_PROC_ID, "Unknown procedure id: " + procId);
        }
    }

    /**
     * The MRCHIGHLEVEL interface: its id, and the name and request type of each procedure id.
     */
    public static final class Declaration extends RpcDeclaration {

        /**
         * This is the value clients must send as the interface id to reach these handlers.
         */
        public static final int INTERFACE_ID = 4;

        @Override
        public long getInterfaceId() {
            return INTERFACE_ID;
        }

        @Override
        public String getInterfaceName() {
            return "MRCHIGHLEVEL";
        }

        @Override
        public String getProcName(int procId) {
            // Names are returned exactly as the handler methods are spelled, mix of underscore and
            // camel case included. Any other id yields a label such as "unknown(7)".
            switch (procId) {
                case 1:
                    return "renew_multiple_external_urls";
                case 2:
                    return "renew_multiple_credentials";
                case 3:
                    return "update_file_size";
                case 4:
                    return "ftruncate";
                case 5:
                    return "get_or_create_segment";
                case 6:
                    return "getFileSizeAndTruncateEpoch";
                default:
                    return "unknown(" + procId + ")";
            }
        }

        @Override
        public Message getRequestMessageForProc(int procId) {
            // Gives the decoding template for each id. It returns null beyond 1 to 6, in step with
            // the default branch of call().
            switch (procId) {
                case 1:
                    return MRCHIGHLEVEL.RenewMultipleExternalUrlsRequest.getDefaultInstance();
                case 2:
                    return MRCHIGHLEVEL.RenewMultipleCredentialsRequest.getDefaultInstance();
                case 3:
                    return MRCHIGHLEVEL.UpdateFileSizeRequest.getDefaultInstance();
                case 4:
                    return MRCHIGHLEVEL.FTruncateRequest.getDefaultInstance();
                case 5:
                    return MRCHIGHLEVEL.GetOrCreateSegmentRequest.getDefaultInstance();
                case 6:
                    return MRCHIGHLEVEL.GetFileSizeAndTruncateEpochRequest.getDefaultInstance();
                default:
                    return null;
            }
        }
    }
}
