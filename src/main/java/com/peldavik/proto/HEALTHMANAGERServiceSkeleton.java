package com.peldavik.proto;

import com.google.protobuf.Message;
import com.peldavik.database.transaction.RetryableException;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.buffer.ReusableBuffer;
import com.peldavik.rpc.RpcContext;
import com.peldavik.rpc.RpcDeclaration;
import com.peldavik.rpc.RpcMethod;

/**
 * Server-side base for the HEALTHMANAGER RPC service. A subclass implements one method per procedure, and
 * call() routes each incoming request to the matching method by its procedure id (the ids
 * {@link HEALTHMANAGERServiceClient} sends).
 */
public abstract class HEALTHMANAGERServiceSkeleton implements RpcMethod {

    /**
     * Created once per service instance and returned by every getDeclaration call.
     */
    private final RpcDeclaration declaration = new Declaration();

    @Override
    public RpcDeclaration getDeclaration() {
        return declaration;
    }

    public abstract void getHealthManagerStatus(HEALTHMANAGER.GetHealthManagerStatusRequest request, RpcContext ctx);

    public abstract void setDeviceMountError(HEALTHMANAGER.SetDeviceMountErrorRequest request, RpcContext ctx);

    public abstract void getDeviceGroups(HEALTHMANAGER.GetDeviceGroupsRequest request, RpcContext ctx);

    /**
     * The message was decoded with the request type the declaration names for the id; the payload
     * reaches only the procedures that take data.
     */
    @Override
    public void call(int procId, RpcContext ctx, Message message, ReusableBuffer payload)
            throws RetryableException, ErrorResponseException {
        // None of these procedures receives the payload. Each cast relies on
        // getRequestMessageForProc giving the same request type for the same id; a mismatch fails
        // with ClassCastException.
        switch (procId) {
            case 1:
                getHealthManagerStatus((HEALTHMANAGER.GetHealthManagerStatusRequest) message, ctx);
                break;
            case 2:
                setDeviceMountError((HEALTHMANAGER.SetDeviceMountErrorRequest) message, ctx);
                break;
            case 3:
                getDeviceGroups((HEALTHMANAGER.GetDeviceGroupsRequest) message, ctx);
                break;
            default:
                // Ids other than 1 to 3 reach the caller as an INVALID_PROC_ID error.
                throw new ErrorResponseException(RPC.ErrorType.INVALID_PROC_ID, "Unknown procedure id: " + procId);
        }
    }

    /**
     * The HEALTHMANAGER interface: its id, and the name and request type of each procedure id.
     */
    public static final class Declaration extends RpcDeclaration {

        /**
         * Must equal HEALTHMANAGERServiceClient.INTERFACE_ID. That is a separate constant, so both
         * must change together.
         */
        public static final int INTERFACE_ID = 34;

        @Override
        public long getInterfaceId() {
            return INTERFACE_ID;
        }

        @Override
        public String getInterfaceName() {
            return "HEALTHMANAGER";
        }

        @Override
        public String getProcName(int procId) {
            switch (procId) {
                case 1:
                    return "getHealthManagerStatus";
                case 2:
                    return "setDeviceMountError";
                case 3:
                    return "getDeviceGroups";
                default:
                    // Never null, so an unknown id can still be printed.
                    return "unknown(" + procId + ")";
            }
        }

        @Override
        public Message getRequestMessageForProc(int procId) {
            switch (procId) {
                case 1:
                    return HEALTHMANAGER.GetHealthManagerStatusRequest.getDefaultInstance();
                case 2:
                    return HEALTHMANAGER.SetDeviceMountErrorRequest.getDefaultInstance();
                case 3:
                    return HEALTHMANAGER.GetDeviceGroupsRequest.getDefaultInstance();
                default:
                    // Null for an id with no procedure; call() rejects the same ids.
                    return null;
            }
        }
    }
}
