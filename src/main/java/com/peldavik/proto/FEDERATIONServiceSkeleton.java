/*
 * Server-side dispatch for the FEDERATION interface, built like the DIRVOLUMES skeleton. Six
 * abstract handlers receive requests that call() has cast by procedure id. The nested Declaration
 * gives the interface id, the name, and a name and empty request instance per procedure. Ids 1 to
 * 6 appear in the same order in all three switches and must match the ids FEDERATIONServiceClient
 * sends.
 */
package com.peldavik.proto;

import com.google.protobuf.Message;
import com.peldavik.database.transaction.RetryableException;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.buffer.ReusableBuffer;
import com.peldavik.rpc.RpcContext;
import com.peldavik.rpc.RpcDeclaration;
import com.peldavik.rpc.RpcMethod;

import java.io.IOException;

/**
 * Server-side base for the FEDERATION RPC service. A subclass implements one method per procedure, and
 * call() routes each incoming request to the matching method by its procedure id.
 */
public abstract class FEDERATIONServiceSkeleton implements RpcMethod {

    /**
     * One Declaration per skeleton instance, returned unchanged by getDeclaration.
     */
    private final RpcDeclaration declaration = new Declaration();

    @Override
    public RpcDeclaration getDeclaration() {
        return declaration;
    }

    /**
     * addCluster and joinFederation may throw ErrorResponseException, which call() declares and
     * passes through unchanged.
     */
    public abstract void addCluster(FEDERATION.AddClusterRequest request, RpcContext ctx) throws ErrorResponseException;

    public abstract void getClusters(FEDERATION.GetClustersRequest request, RpcContext ctx);

    public abstract void getRegistry(FEDERATION.GetRegistryRequest request, RpcContext ctx);

    public abstract void joinFederation(FEDERATION.JoinFederationRequest request, RpcContext ctx) throws ErrorResponseException;

    public abstract void removeCluster(FEDERATION.RemoveClusterRequest request, RpcContext ctx);

    /**
     * leaveFederation alone declares IOException; call() lists IOException too, so it reaches
     * call()'s caller unchanged.
     */
    public abstract void leaveFederation(FEDERATION.LeaveFederationRequest request, RpcContext ctx) throws IOException;

    /**
     * The message was decoded with the request type the declaration names for the id; the payload
     * reaches only the procedures that take data.
     */
    @Override
    public void call(int procId, RpcContext ctx, Message message, ReusableBuffer payload)
            throws RetryableException, ErrorResponseException, IOException {
        // The message must be of the type getRequestMessageForProc gives for procId. Otherwise the
        // cast throws ClassCastException, for example a GetClustersRequest sent with id 4.
        switch (procId) {
            case 1:
                addCluster((FEDERATION.AddClusterRequest) message, ctx);
                break;
            case 2:
                getClusters((FEDERATION.GetClustersRequest) message, ctx);
                break;
            case 3:
                getRegistry((FEDERATION.GetRegistryRequest) message, ctx);
                break;
            case 4:
                joinFederation((FEDERATION.JoinFederationRequest) message, ctx);
                break;
            case 5:
                removeCluster((FEDERATION.RemoveClusterRequest) message, ctx);
                break;
            case 6:
                leaveFederation((FEDERATION.LeaveFederationRequest) message, ctx);
                break;
            default:
                // Ids outside 1 to 6, such as 7, are rejected as INVALID_PROC_ID with the message
                // "Unknown procedure id: 7".
                throw new ErrorResponseException(RPC.ErrorType.INVALID_PROC_ID, "Unknown procedure id: " + procId);
        }
    }

    /**
     * The FEDERATION interface: its id, and the name and request type of each procedure id.
     */
    public static final class Declaration extends RpcDeclaration {

        /**
         * Shared by FEDERATIONServiceClient's sends and getInterfaceId, so client and server agree
         * on the interface as long as both use this constant.
         */
        public static final int INTERFACE_ID = 45;

        @Override
        public long getInterfaceId() {
            return INTERFACE_ID;
        }

        @Override
        public String getInterfaceName() {
            return "FEDERATION";
        }

        @Override
        public String getProcName(int procId) {
            // Never throws: an unknown id returns a placeholder, for example "unknown(7)".
            switch (procId) {
                case 1:
                    return "addCluster";
                case 2:
                    return "getClusters";
                case 3:
                    return "getRegistry";
                case 4:
                    return "joinFederation";
                case 5:
                    return "removeCluster";
                case 6:
                    return "leaveFederation";
                default:
                    return "unknown(" + procId + ")";
            }
        }

        @Override
        public Message getRequestMessageForProc(int procId) {
            switch (procId) {
                case 1:
                    return FEDERATION.AddClusterRequest.getDefaultInstance();
                case 2:
                    return FEDERATION.GetClustersRequest.getDefaultInstance();
                case 3:
                    return FEDERATION.GetRegistryRequest.getDefaultInstance();
                case 4:
                    return FEDERATION.JoinFederationRequest.getDefaultInstance();
                case 5:
                    return FEDERATION.RemoveClusterRequest.getDefaultInstance();
                case 6:
                    return FEDERATION.LeaveFederationRequest.getDefaultInstance();
                default:
                    // Unknown ids return null, so a caller decoding with this result must check
                    // for null first.
                    return null;
            }
        }
    }
}
