/*
 * Routes requests of the TENANT interface (id 40) to five abstract handlers, one per procedure id
 * from 1 to 5, each with its own request type. The Declaration maps each id to that type and to a
 * name. call relies on the message having been decoded with exactly that type before it casts.
 * TENANTServiceClient offers only the callback form for streamTenantEvents (5).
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
 * Server-side base for the TENANT RPC service. A subclass implements one method per procedure, and
 * call() routes each incoming request to the matching method by its procedure id (the ids
 * TENANTServiceClient sends).
 */
public abstract class TENANTServiceSkeleton implements RpcMethod {

    /**
     * One Declaration per skeleton instance, returned unchanged by every getDeclaration call.
     */
    private final RpcDeclaration declaration = new Declaration();

    @Override
    public RpcDeclaration getDeclaration() {
        return declaration;
    }

    public abstract void deleteTenant(TENANT.DeleteTenantRequest request, RpcContext ctx) throws ErrorResponseException;

    public abstract void getTenants(TENANT.GetTenantsRequest request, RpcContext ctx) throws ErrorResponseException;

    public abstract void resolveTenantName(TENANT.ResolveTenantNameRequest request, RpcContext ctx) throws ErrorResponseException;

    public abstract void setTenant(TENANT.SetTenantRequest request, RpcContext ctx) throws ErrorResponseException;

    public abstract void streamTenantEvents(TENANT.StreamTenantEventsRequest request, RpcContext ctx) throws ErrorResponseException;

    @Override
    public void call(int procId, RpcContext ctx, Message message, ReusableBuffer payload)
            throws RetryableException, ErrorResponseException {
        // Each case casts to a different request class, so this switch and
        // getRequestMessageForProc must agree id for id; if id 2 were decoded as another type, the
        // cast to GetTenantsRequest would throw ClassCastException. Any ErrorResponseException
        // from a handler leaves call as it is, and the payload is passed to no handler.
        switch (procId) {
            case 1:
                deleteTenant((TENANT.DeleteTenantRequest) message, ctx);
                break;
            case 2:
                getTenants((TENANT.GetTenantsRequest) message, ctx);
                break;
            case 3:
                resolveTenantName((TENANT.ResolveTenantNameRequest) message, ctx);
                break;
            case 4:
                setTenant((TENANT.SetTenantRequest) message, ctx);
                break;
            case 5:
                streamTenantEvents((TENANT.StreamTenantEventsRequest) message, ctx);
                break;
            default:
                // Ids outside 1 to 5, such as 0 or 6, end here with INVALID_PROC_ID and a message
                // such as "Unknown procedure id: 6".
                throw new ErrorResponseException(RPC.ErrorType.INVALID_PROC_ID, "Unknown procedure id: " + procId);
        }
    }

    /**
     * The TENANT interface: its id, and the name and request type of each procedure id.
     */
    public static final class Declaration extends RpcDeclaration {

        /**
         * Equal to TENANTServiceClient.INTERFACE_ID (40), the value the client passes to
         * channel.send, so both sides address the same interface.
         */
        public static final int INTERFACE_ID = 40;

        @Override
        public long getInterfaceId() {
            return INTERFACE_ID;
        }

        @Override
        public String getInterfaceName() {
            return "TENANT";
        }

        @Override
        public String getProcName(int procId) {
            switch (procId) {
                case 1:
                    return "deleteTenant";
                case 2:
                    return "getTenants";
                case 3:
                    return "resolveTenantName";
                case 4:
                    return "setTenant";
                case 5:
                    return "streamTenantEvents";
                default:
                    // Unknown ids are named from the number, for example "unknown(6)", so a name
                    // is always returned.
                    return "unknown(" + procId + ")";
            }
        }

        @Override
        public Message getRequestMessageForProc(int procId) {
            switch (procId) {
                case 1:
                    return TENANT.DeleteTenantRequest.getDefaultInstance();
                case 2:
                    return TENANT.GetTenantsRequest.getDefaultInstance();
                case 3:
                    return TENANT.ResolveTenantNameRequest.getDefaultInstance();
                case 4:
                    return TENANT.SetTenantRequest.getDefaultInstance();
                case 5:
                    return TENANT.StreamTenantEventsRequest.getDefaultInstance();
                default:
                    // Ids outside 1 to 5 get null instead of a request type.
                    return null;
            }
        }
    }
}
