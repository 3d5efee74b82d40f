package com.peldavik.proto;

import com.google.protobuf.Message;
import com.peldavik.database.transaction.RetryableException;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.buffer.ReusableBuffer;
import com.peldavik.rpc.RpcContext;
import com.peldavik.rpc.RpcDeclaration;
import com.peldavik.rpc.RpcMethod;

/**
 * Server-side base for the MetricsDataSink RPC service. A subclass implements one method per procedure, and
 * call() routes each incoming request to the matching method by its procedure id.
 */
public abstract class MetricsDataSinkServiceSkeleton implements RpcMethod {

    private final RpcDeclaration declaration = new Declaration();

    @Override
    public RpcDeclaration getDeclaration() {
        return declaration;
    }

    public abstract void push(MetricsDataSink.PushRequest request, RpcContext ctx);

    /**
     * The message was decoded with the request type the declaration names for the id; the payload
     * reaches only the procedures that take data.
     */
    @Override
    public void call(int procId, RpcContext ctx, Message message, ReusableBuffer payload)
            throws RetryableException, ErrorResponseException {
        // The ids here must match getProcName and getRequestMessageForProc. push does not take the
        // payload, so it is ignored. A message of another type fails the cast.
        switch (procId) {
            case 1:
                push((MetricsDataSink.PushRequest) message, ctx);
                break;
            default:
                // An unknown id reaches the caller as an INVALID_PROC_ID error.
                throw new ErrorResponseException(RPC.ErrorType.INVALID_PROC_ID, "Unknown procedure id: " + procId);
        }
    }

    /**
     * The MetricsDataSink interface: its id, and the name and request type of each procedure id.
     */
    public static final class Declaration extends RpcDeclaration {

        /**
         * Must equal the interface id that clients of this service pass when sending.
         */
        public static final int INTERFACE_ID = 61;

        @Override
        public long getInterfaceId() {
            return INTERFACE_ID;
        }

        @Override
        public String getInterfaceName() {
            return "MetricsDataSink";
        }

        @Override
        public String getProcName(int procId) {
            switch (procId) {
                case 1:
                    return "push";
                default:
                    // An unknown id still gets a name, so naming never fails.
                    return "unknown(" + procId + ")";
            }
        }

        @Override
        public Message getRequestMessageForProc(int procId) {
            switch (procId) {
                case 1:
                    return MetricsDataSink.PushRequest.getDefaultInstance();
                default:
                    // null, since no request type exists for an unknown id.
                    return null;
            }
        }
    }
}
