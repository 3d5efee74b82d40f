package com.peldavik.proto;

import com.google.protobuf.Message;
import com.peldavik.database.transaction.RetryableException;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.buffer.ReusableBuffer;
import com.peldavik.rpc.RpcContext;
import com.peldavik.rpc.RpcDeclaration;
import com.peldavik.rpc.RpcMethod;

/**
 * Server-side base for the QUOTA RPC service. A subclass implements one method per procedure, and
 * call() routes each incoming request to the matching method by its procedure id (the ids
 * {@link QUOTAServiceClient} sends).
 */
public abstract class QUOTAServiceSkeleton implements RpcMethod {

    /**
     * One declaration per skeleton; getDeclaration returns this same instance every time.
     */
    private final RpcDeclaration declaration = new Declaration();

    @Override
    public RpcDeclaration getDeclaration() {
        return declaration;
    }

    public abstract void getQuotaPools(QUOTA.GetQuotaPoolsRequest request, RpcContext ctx);

    public abstract void getQuotaResourceUsage(QUOTA.GetQuotaResourceUsageRequest request, RpcContext ctx);

    public abstract void getOutOfQuotaEntities(QUOTA.GetOutOfQuotaEntitiesRequest request, RpcContext ctx);

    public abstract void streamOutOfQuotaEntities(QUOTA.StreamOutOfQuotaEntitiesRequest request, RpcContext ctx);

    /**
     * The message was decoded with the request type the declaration names for the id; the payload
     * reaches only the procedures that take data.
     */
    @Override
    public void call(int procId, RpcContext ctx, Message message, ReusableBuffer payload)
            throws RetryableException, ErrorResponseException {
        // The ids here must match those in getProcName, getRequestMessageForProc and
        // QUOTAServiceClient. Each cast holds only if the message was decoded with the request
        // type the declaration gives for that id. No procedure here uses the payload.
        switch (procId) {
            case 1:
                getQuotaPools((QUOTA.GetQuotaPoolsRequest) message, ctx);
                break;
            case 2:
                getQuotaResourceUsage((QUOTA.GetQuotaResourceUsageRequest) message, ctx);
                break;
            case 3:
                getOutOfQuotaEntities((QUOTA.GetOutOfQuotaEntitiesRequest) message, ctx);
                break;
            case 4:
                streamOutOfQuotaEntities((QUOTA.StreamOutOfQuotaEntitiesRequest) message, ctx);
                break;
            default:
                // Ids outside 1 to 4 fail the call with INVALID_PROC_ID. The declaration names
                // such ids "unknown(n)" and gives no request type for them.
                throw new ErrorResponseException(RPC.ErrorType.INVALID_PROC_ID, "Unknown procedure id: " + procId);
        }
    }

    /**
     * The QUOTA interface: its id, and the name and request type of each procedure id.
     */
    public static final class Declaration extends RpcDeclaration {

        /**
         * Must equal QUOTAServiceClient.INTERFACE_ID, which is a separate copy of the same value.
         */
        public static final int INTERFACE_ID = 41;

        @Override
        public long getInterfaceId() {
            return INTERFACE_ID;
        }

        @Override
        public String getInterfaceName() {
            return "QUOTA";
        }

        @Override
        public String getProcName(int procId) {
            switch (procId) {
                case 1:
                    return "getQuotaPools";
                case 2:
                    return "getQuotaResourceUsage";
                case 3:
                    return "getOutOfQuotaEntities";
                case 4:
                    return "streamOutOfQuotaEntities";
                default:
                    // For example, id 5 is named "unknown(5)", so the raw id still shows.
                    return "unknown(" + procId + ")";
            }
        }

        @Override
        public Message getRequestMessageForProc(int procId) {
            switch (procId) {
                case 1:
                    return QUOTA.GetQuotaPoolsRequest.getDefaultInstance();
                case 2:
                    return QUOTA.GetQuotaResourceUsageRequest.getDefaultInstance();
                case 3:
                    return QUOTA.GetOutOfQuotaEntitiesRequest.getDefaultInstance();
                case 4:
                    return QUOTA.StreamOutOfQuotaEntitiesRequest.getDefaultInstance();
                default:
                    // Null for an unknown id, since there is no request type to decode it with.
                    return null;
            }
        }
    }
}
