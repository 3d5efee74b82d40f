package com.peldavik.proto;

import com.google.protobuf.Message;
import com.peldavik.database.transaction.RetryableException;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.buffer.ReusableBuffer;
import com.peldavik.rpc.RpcContext;
import com.peldavik.rpc.RpcDeclaration;
import com.peldavik.rpc.RpcMethod;

/**
 * Server-side base for the DIRREPLICATION RPC service. A subclass implements one method per procedure, and
 * call() routes each incoming request to the matching method by its procedure id.
 */
public abstract class DIRREPLICATIONServiceSkeleton implements RpcMethod {

    /**
     * One Declaration per skeleton instance; getDeclaration returns this same object on every
     * call.
     */
    private final RpcDeclaration declaration = new Declaration();

    @Override
    public RpcDeclaration getDeclaration() {
        return declaration;
    }

    public abstract void addDirReplica(DIRREPLICATION.AddDirReplicaRequest request, RpcContext ctx);

    public abstract void removeDirReplica(DIRREPLICATION.RemoveDirReplicaRequest request, RpcContext ctx);

    public abstract void listDirReplicas(DIRREPLICATION.ListDirReplicasRequest request, RpcContext ctx);

    /**
     * The message was decoded with the request type the declaration names for the id; the payload
     * reaches only the procedures that take data.
     */
    @Override
    public void call(int procId, RpcContext ctx, Message message, ReusableBuffer payload)
            throws RetryableException, ErrorResponseException {
        // The case ids must stay in step with the ids the client sends and with getProcName and
        // getRequestMessageForProc. If one is renumbered, the request reaches the wrong method and
        // the cast fails with ClassCastException.
        switch (procId) {
            case 1:
                addDirReplica((DIRREPLICATION.AddDirReplicaRequest) message, ctx);
                break;
            case 2:
                removeDirReplica((DIRREPLICATION.RemoveDirReplicaRequest) message, ctx);
                break;
            case 3:
                listDirReplicas((DIRREPLICATION.ListDirReplicasRequest) message, ctx);
                break;
            default:
                // Any id outside 1 to 3 is answered with an INVALID_PROC_ID error response, and no
                // method runs.
                throw new ErrorResponseException(RPC.ErrorType.INVALID_PROC_ID, "Unknown procedure id: " + procId);
        }
    }

    /**
     * The DIRREPLICATION interface: its id, and the name and request type of each procedure id.
     */
    public static final class Declaration extends RpcDeclaration {

        /**
         * The client sends this id with every call of the interface; DIRVOLUMES uses 11.
         */
        public static final int INTERFACE_ID = 13;

        @Override
        public long getInterfaceId() {
            return INTERFACE_ID;
        }

        @Override
        public String getInterfaceName() {
            return "DIRREPLICATION";
        }

        @Override
        public String getProcName(int procId) {
            switch (procId) {
                case 1:
                    return "addDirReplica";
                case 2:
                    return "removeDirReplica";
                case 3:
                    return "listDirReplicas";
                default:
                    // An unknown id still gets a printable name, so naming never throws; for
                    // example, 7 gives "unknown(7)".
                    return "unknown(" + procId + ")";
            }
        }

        @Override
        public Message getRequestMessageForProc(int procId) {
            switch (procId) {
                case 1:
                    return DIRREPLICATION.AddDirReplicaRequest.getDefaultInstance();
                case 2:
                    return DIRREPLICATION.RemoveDirReplicaRequest.getDefaultInstance();
                case 3:
                    return DIRREPLICATION.ListDirReplicasRequest.getDefaultInstance();
                default:
                    // null tells the caller that no request type is known for this id.
                    return null;
            }
        }
    }
}
