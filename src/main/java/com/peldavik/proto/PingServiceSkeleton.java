package com.peldavik.proto;

import com.google.protobuf.Message;
import com.peldavik.database.transaction.RetryableException;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.buffer.ReusableBuffer;
import com.peldavik.rpc.RpcContext;
import com.peldavik.rpc.RpcDeclaration;
import com.peldavik.rpc.RpcMethod;

/**
 * Server-side base for the Ping RPC service. A subclass implements one method per procedure, and
 * call() routes each incoming request to the matching method by its procedure id.
 */
public abstract class PingServiceSkeleton implements RpcMethod {

    private final RpcDeclaration declaration = new Declaration();

    @Override
    public RpcDeclaration getDeclaration() {
        return declaration;
    }

    /**
     * Procedures 1 and 4 take no data, so any payload sent with them is not passed on.
     */
    public abstract void doPingWithShard(Ping.PingRequest request, RpcContext ctx);

    public abstract void doPing(Ping.PingRequest request, ReusableBuffer data, RpcContext ctx);

    /**
     * Only this procedure declares InterruptedException, and call() passes it on unchanged.
     */
    public abstract void doPingWithData(Ping.PingRequest request, ReusableBuffer data, RpcContext ctx) throws InterruptedException;

    public abstract void emptyPing(Ping.Ping_emptyRequest request, RpcContext ctx);

    /**
     * The message was decoded with the request type the declaration names for the id; the payload
     * reaches only the procedures that take data.
     */
    @Override
    public void call(int procId, RpcContext ctx, Message message, ReusableBuffer payload)
            throws RetryableException, ErrorResponseException, InterruptedException {
        // The ids here must match those in getProcName, getRequestMessageForProc and
        // PingServiceClient. Each cast holds only if the message was decoded with the request type
        // the declaration gives for that id.
        switch (procId) {
            case 1:
                doPingWithShard((Ping.PingRequest) message, ctx);
                break;
            case 2:
                doPing((Ping.PingRequest) message, payload, ctx);
                break;
            case 3:
                doPingWithData((Ping.PingRequest) message, payload, ctx);
                break;
            case 4:
                emptyPing((Ping.Ping_emptyRequest) message, ctx);
                break;
            default:
                // Ids outside 1 to 4 fail the call with INVALID_PROC_ID. The declaration names
                // them "unknown(n)" and gives them no request type.
                throw new ErrorResponseException(RPC.ErrorType.INVALID_PROC_ID, "Unknown procedure id: " + procId);
        }
    }

    /**
     * The Ping interface: its id, and the name and request type of each procedure id.
     */
    public static final class Declaration extends RpcDeclaration {

        /**
         * PingServiceClient reads this constant, so changing it moves both sides together.
         */
        public static final int INTERFACE_ID = 1;

        @Override
        public long getInterfaceId() {
            return INTERFACE_ID;
        }

        @Override
        public String getInterfaceName() {
            return "Ping";
        }

        @Override
        public String getProcName(int procId) {
            switch (procId) {
                case 1:
                    return "doPingWithShard";
                case 2:
                    return "doPing";
                case 3:
                    return "doPingWithData";
                case 4:
                    return "emptyPing";
                default:
                    return "unknown(" + procId + ")";
            }
        }

        @Override
        public Message getRequestMessageForProc(int procId) {
            // Ids 1 to 3 share PingRequest. They differ only in whether call() passes the payload
            // on (2 and 3 do, 1 does not).
            switch (procId) {
                case 1:
                    return Ping.PingRequest.getDefaultInstance();
                case 2:
                    return Ping.PingRequest.getDefaultInstance();
                case 3:
                    return Ping.PingRequest.getDefaultInstance();
                case 4:
                    return Ping.Ping_emptyRequest.getDefaultInstance();
                default:
                    // Null for an unknown id, since there is no request type to decode it with.
                    return null;
            }
        }
    }
}
