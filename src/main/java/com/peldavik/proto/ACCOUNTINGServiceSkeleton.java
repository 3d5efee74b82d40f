package com.peldavik.proto;

import com.google.protobuf.Message;
import com.peldavik.database.transaction.RetryableException;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.buffer.ReusableBuffer;
import com.peldavik.rpc.RpcContext;
import com.peldavik.rpc.RpcDeclaration;
import com.peldavik.rpc.RpcMethod;

/**
 * Server-side base for the ACCOUNTING RPC service. A subclass implements one method per procedure, and
 * call() routes each incoming request to the matching method by its procedure id (the ids
 * {@link ACCOUNTINGServiceClient} sends).
 */
public abstract class ACCOUNTINGServiceSkeleton implements RpcMethod {

    /**
     * One Declaration per skeleton instance; every getDeclaration call returns the same object.
     */
    private final RpcDeclaration declaration = new Declaration();

    @Override
    public RpcDeclaration getDeclaration() {
        return declaration;
    }

    public abstract void getAccounting(ACCOUNTING.GetAccountingRequest request, RpcContext ctx);

    public abstract void getTopConsumer(ACCOUNTING.GetTopConsumerRequest request, RpcContext ctx);

    /**
     * The message was decoded with the request type the declaration names for the id; the payload
     * reaches only the procedures that take data.
     */
    @Override
    public void call(int procId, RpcContext ctx, Message message, ReusableBuffer payload)
            throws RetryableException, ErrorResponseException {
        // These ids must agree with getProcName and getRequestMessageForProc below and with the
        // ids the client sends. Adding a procedure means changing all of them together.
        switch (procId) {
            case 1:
                // The cast holds only if the message was decoded with the type
                // getRequestMessageForProc gives for the same id; otherwise it throws
                // ClassCastException.
                getAccounting((ACCOUNTING.GetAccountingRequest) message, ctx);
                break;
            case 2:
                getTopConsumer((ACCOUNTING.GetTopConsumerRequest) message, ctx);
                break;
            default:
                // Unknown ids are rejected with INVALID_PROC_ID rather than ignored. No procedure
                // here reads the payload.
                throw new ErrorResponseException(RPC.ErrorType.INVALID_PROC_ID, "Unknown procedure id: " + procId);
        }
    }

    /**
     * The ACCOUNTING interface: its id, and the name and request type of each procedure id.
     */
    public static final class Declaration extends RpcDeclaration {

        /**
         * Duplicates ACCOUNTINGServiceClient.INTERFACE_ID; both must stay 47.
         */
        public static final int INTERFACE_ID = 47;

        @Override
        public long getInterfaceId() {
            return INTERFACE_ID;
        }

        @Override
        public String getInterfaceName() {
            return "ACCOUNTING";
        }

        @Override
        public String getProcName(int procId) {
            switch (procId) {
                case 1:
                    return "getAccounting";
                case 2:
                    return "getTopConsumer";
                default:
                    // Unknown ids get a readable name, e.g. "unknown(9)", never null.
                    return "unknown(" + procId + ")";
            }
        }

        @Override
        public Message getRequestMessageForProc(int procId) {
            switch (procId) {
                case 1:
                    return ACCOUNTING.GetAccountingRequest.getDefaultInstance();
                case 2:
                    return ACCOUNTING.GetTopConsumerRequest.getDefaultInstance();
                default:
                    // Null for any id that has no procedure.
                    return null;
            }
        }
    }
}
