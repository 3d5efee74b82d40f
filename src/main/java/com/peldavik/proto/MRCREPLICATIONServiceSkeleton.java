/*
 * Server-side dispatch for interface 6: call() casts the decoded message to the request type for
 * the procedure id and hands it to one of five abstract handlers. Declaration maps ids 1 to 5 to
 * names and request prototypes. The prototype for an id has to decide the decoding before call()
 * runs, so the casts in call() match. Unknown ids are rejected with an ErrorResponseException.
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
 * Server-side base for the MRCREPLICATION RPC service. A subclass implements one method per procedure, and
 * call() routes each incoming request to the matching method by its procedure id.
 */
public abstract class MRCREPLICATIONServiceSkeleton implements RpcMethod {

    /**
     * One Declaration per skeleton instance, and the same object is returned on every
     * getDeclaration call.
     */
    private final RpcDeclaration declaration = new Declaration();

    @Override
    public RpcDeclaration getDeclaration() {
        return declaration;
    }

    /**
     * Handlers return void, so any answer to the caller has to go through ctx.
     */
    public abstract void addVolumeReplica(MRCREPLICATION.AddVolumeReplicaRequest request, RpcContext ctx);

    public abstract void removeVolumeReplica(MRCREPLICATION.RemoveVolumeReplicaRequest request, RpcContext ctx);

    public abstract void getVolumeReplicaSet(MRCREPLICATION.GetVolumeReplicaSetRequest request, RpcContext ctx);

    public abstract void checkIfInSyncForReplicaSetChange(MRCREPLICATION.CheckIfInSyncForReplicaSetChangeRequest request, RpcContext ctx);

    public abstract void returnLease(MRCREPLICATION.ReturnLeaseRequest request, RpcContext ctx);

    /**
     * The message was decoded with the request type the declaration names for the id; the payload
     * reaches only the procedures that take data.
     */
    @Override
    public void call(int procId, RpcContext ctx, Message message, ReusableBuffer payload)
            throws RetryableException, ErrorResponseException {
        // Each case's cast has to name the same type that getRequestMessageForProc returns for
        // that id; otherwise the cast throws ClassCastException. None of the five handlers takes
        // the payload, so it is not used here.
        switch (procId) {
            case 1:
                addVolumeReplica((MRCREPLICATION.AddVolumeReplicaRequest) message, ctx);
                break;
            case 2:
                removeVolumeReplica((MRCREPLICATION.RemoveVolumeReplicaRequest) message, ctx);
                break;
            case 3:
                getVolumeReplicaSet((MRCREPLICATION.GetVolumeReplicaSetRequest) message, ctx);
                break;
            case 4:
                checkIfInSyncForReplicaSetChange((MRCREPLICATION.CheckIfInSyncForReplicaSetChangeRequest) message, ctx);
                break;
            case 5:
                returnLease((MRCREPLICATION.ReturnLeaseRequest) message, ctx);
                break;
            default:
                // For example, procId 9 gives error type INVALID_PROC_ID with the text "Unknown
                // procedure id: 9".
                throw new ErrorResponseException(RPC.ErrorType.INVALID_PROC_ID, "Unknown procedure id: " + procId);
        }
    }

    /**
     * The MRCREPLICATION interface: its id, and the name and request type of each procedure id.
     */
    public static final class Declaration extends RpcDeclaration {

        /**
         * MRCREPLICATIONServiceClient sends its requests under this id, using procedure numbers 1,
         * 2 and 5.
         */
        public static final int INTERFACE_ID = 6;

        @Override
        public long getInterfaceId() {
            // The int constant widens to the long return type.
            return INTERFACE_ID;
        }

        @Override
        public String getInterfaceName() {
            return "MRCREPLICATION";
        }

        @Override
        public String getProcName(int procId) {
            // Unknown ids yield text such as "unknown(9)" instead of an exception, unlike call().
            switch (procId) {
                case 1:
                    return "addVolumeReplica";
                case 2:
                    return "removeVolumeReplica";
                case 3:
                    return "getVolumeReplicaSet";
                case 4:
                    return "checkIfInSyncForReplicaSetChange";
                case 5:
                    return "returnLease";
                default:
                    return "unknown(" + procId + ")";
            }
        }

        @Override
        public Message getRequestMessageForProc(int procId) {
            // The same ids as call(), each mapped to its request type's default instance; unknown
            // ids return null rather than throwing.
            switch (procId) {
                case 1:
                    return MRCREPLICATION.AddVolumeReplicaRequest.getDefaultInstance();
                case 2:
                    return MRCREPLICATION.RemoveVolumeReplicaRequest.getDefaultInstance();
                case 3:
                    return MRCREPLICATION.GetVolumeReplicaSetRequest.getDefaultInstance();
                case 4:
                    return MRCREPLICATION.CheckIfInSyncForReplicaSetChangeRequest.getDefaultInstance();
                case 5:
                    return MRCREPLICATION.ReturnLeaseRequest.getDefaultInstance();
                default:
                    return null;
            }
        }
    }
}
