/*
 * Serves the STORAGESERVICEMANAGEMENT procedures on the server side under interface id 21.
 * Declaration maps each procedure id to a name and a default request instance. call casts each
 * decoded request and hands it, with its RpcContext, to one of five abstract handlers that a
 * subclass supplies. The ids used are 1, 2, 4, 6 and 7. The switch in call and both switches in
 * Declaration must list the same ids with the same pairings, and the client sends these numbers
 * under the same INTERFACE_ID constant.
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
 * Server-side base for the STORAGESERVICEMANAGEMENT RPC service. A subclass implements one method per procedure, and
 * call() routes each incoming request to the matching method by its procedure id.
 */
public abstract class STORAGESERVICEMANAGEMENTServiceSkeleton implements RpcMethod {

    /**
     * Created once per skeleton and returned by every getDeclaration call, so all lookups on one
     * skeleton share this instance.
     */
    private final RpcDeclaration declaration = new Declaration();

    @Override
    public RpcDeclaration getDeclaration() {
        return declaration;
    }

    /**
     * No handler of this interface takes a payload buffer; call never passes its payload argument
     * on for any of these ids.
     */
    public abstract void checkObject(STORAGESERVICEMANAGEMENT.CheckObjectRequest request, RpcContext ctx);

    public abstract void repairObject(STORAGESERVICEMANAGEMENT.RepairObjectRequest request, RpcContext ctx);

    public abstract void getFileMetadata(STORAGESERVICEMANAGEMENT.GetFileMetadataRequest request, RpcContext ctx);

    public abstract void deleteReplica(STORAGESERVICEMANAGEMENT.DeleteReplicaRequest request, RpcContext ctx);

    public abstract void getStripeMetadataDump(STORAGESERVICEMANAGEMENT.GetStripeMetadataDumpRequest request, RpcContext ctx);

    /**
     * The message was decoded with the request type the declaration names for the id; the payload
     * reaches only the procedures that take data.
     */
    @Override
    public void call(int procId, RpcContext ctx, Message message, ReusableBuffer payload)
            throws RetryableException, ErrorResponseException {
        // Ids 3 and 5 have no case and end in the default like any other unlisted id, so a request
        // for them fails before any handler runs.
        switch (procId) {
            case 1:
                // The cast relies on the message having been decoded as the type Declaration names
                // for id 1; a message of another type would throw ClassCastException here.
                checkObject((STORAGESERVICEMANAGEMENT.CheckObjectRequest) message, ctx);
                break;
            case 2:
                repairObject((STORAGESERVICEMANAGEMENT.RepairObjectRequest) message, ctx);
                break;
            case 4:
                getFileMetadata((STORAGESERVICEMANAGEMENT.GetFileMetadataRequest) message, ctx);
                break;
            case 6:
                deleteReplica((STORAGESERVICEMANAGEMENT.DeleteReplicaRequest) message, ctx);
                break;
            case 7:
                getStripeMetadataDump((STORAGESERVICEMANAGEMENT.GetStripeMetadataDumpRequest) message, ctx);
                break;
            default:
                // For example, procId 5 throws with type INVALID_PROC_ID and the text "Unknown
                // procedure id: 5".
                throw new ErrorResponseException(RPC.ErrorType.INVALID_PROC_ID, "Unknown procedure id: " + procId);
        }
    }

    /**
     * The STORAGESERVICEMANAGEMENT interface: its id, and the name and request type of each procedure id.
     */
    public static final class Declaration extends RpcDeclaration {

        /**
         * The client names this same constant in every send, so changing it here moves both sides
         * together.
         */
        public static final int INTERFACE_ID = 21;

        @Override
        public long getInterfaceId() {
            return INTERFACE_ID;
        }

        @Override
        public String getInterfaceName() {
            return "STORAGESERVICEMANAGEMENT";
        }

        /**
         * Answers for any id without throwing; an unlisted id such as 3 gives "unknown(3)", so it
         * can also name bad ids in messages.
         */
        @Override
        public String getProcName(int procId) {
            switch (procId) {
                case 1:
                    return "checkObject";
                case 4:
                    return "getFileMetadata";
                case 2:
                    return "repairObject";
                case 6:
                    return "deleteReplica";
                case 7:
                    return "getStripeMetadataDump";
                default:
                    return "unknown(" + procId + ")";
            }
        }

        /**
         * The case order differs from call, but the id-to-type pairs match; a wrong pairing would
         * make call's cast for that id throw ClassCastException.
         */
        @Override
        public Message getRequestMessageForProc(int procId) {
            switch (procId) {
                case 1:
                    return STORAGESERVICEMANAGEMENT.CheckObjectRequest.getDefaultInstance();
                case 4:
                    return STORAGESERVICEMANAGEMENT.GetFileMetadataRequest.getDefaultInstance();
                case 2:
                    return STORAGESERVICEMANAGEMENT.RepairObjectRequest.getDefaultInstance();
                case 6:
                    return STORAGESERVICEMANAGEMENT.DeleteReplicaRequest.getDefaultInstance();
                case 7:
                    return STORAGESERVICEMANAGEMENT.GetStripeMetadataDumpRequest.getDefaultInstance();
                default:
                    // Unlisted ids get null here rather than an exception or a placeholder string,
                    // so whoever calls this lookup has to check for null.
                    return null;
            }
        }
    }
}
