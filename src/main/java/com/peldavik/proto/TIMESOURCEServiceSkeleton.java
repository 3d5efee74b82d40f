package com.peldavik.proto;

import com.google.protobuf.Message;
import com.peldavik.database.transaction.RetryableException;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.buffer.ReusableBuffer;
import com.peldavik.rpc.RpcContext;
import com.peldavik.rpc.RpcDeclaration;
import com.peldavik.rpc.RpcMethod;

/**
 * Server-side base for the TIMESOURCE RPC service. A subclass implements one method per procedure, and
 * call() routes each incoming request to the matching method by its procedure id (the ids
 * {@link TIMESOURCEServiceClient} sends).
 */
public abstract class TIMESOURCEServiceSkeleton implements RpcMethod {

    /**
     * One declaration per skeleton instance; getDeclaration() always returns this same object.
     */
    private final RpcDeclaration declaration = new Declaration();

    @Override
    public RpcDeclaration getDeclaration() {
        return declaration;
    }

    public abstract void getGlobalTime(TIMESOURCE.GetGlobalTimeRequest request, RpcContext ctx);

    /**
     * The message was decoded with the request type the declaration names for the id; the payload
     * reaches only the procedures that take data.
     */
    @Override
    public void call(int procId, RpcContext ctx, Message message, ReusableBuffer payload)
            throws RetryableException, ErrorResponseException {
        // Each id here must name the same procedure as in getRequestMessageForProc(). The message
        // was decoded with that id's type, so a mismatched case fails this cast with a
        // ClassCastException.
        switch (procId) {
            case 1:
                getGlobalTime((TIMESOURCE.GetGlobalTimeRequest) message, ctx);
                break;
            default:
                // Ids the declaration does not know also end here, so callers get INVALID_PROC_ID
                // rather than a null message.
                throw new ErrorResponseException(RPC.ErrorType.INVALID_PROC_ID, "Unknown procedure id: " + procId);
        }
    }

    /**
     * The TIMESOURCE interface: its id, and the name and request type of each procedure id.
     */
    public static final class Declaration extends RpcDeclaration {

        /**
         * Must equal TIMESOURCEServiceClient.INTERFACE_ID (46).
         */
        public static final int INTERFACE_ID = 46;

        @Override
        public long getInterfaceId() {
            return INTERFACE_ID;
        }

        @Override
        public String getInterfaceName() {
            return "TIMESOURCE";
        }

        @Override
        public String getProcName(int procId) {
            switch (procId) {
                case 1:
                    return "getGlobalTime";
                default:
                    // Never null, for any id: for example, id 7 gives "unknown(7)".
                    return "unknown(" + procId + ")";
            }
        }

        @Override
        public Message getRequestMessageForProc(int procId) {
            switch (procId) {
                case 1:
                    return TIMESOURCE.GetGlobalTimeRequest.getDefaultInstance();
                default:
                    // Null for unknown ids; call() rejects the same ids.
                    return null;
            }
        }
    }
}
