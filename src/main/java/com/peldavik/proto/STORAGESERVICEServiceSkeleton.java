/*
 * Routes requests of the STORAGESERVICE interface (id 20) to eighteen abstract handlers that a
 * subclass supplies. The nested Declaration tells the RPC layer, for each procedure id, which
 * request type to decode and what name to report. call() then casts the decoded message and
 * dispatches on the same id. Every procedure shares one request type, StorageServiceRequest, and
 * only write also receives the raw payload buffer. Ids 11 and 17 are unassigned: call rejects
 * them, getProcName names them "unknown(...)", and getRequestMessageForProc returns null. Adding a
 * procedure means changing call, getProcName and getRequestMessageForProc together.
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
 * Server-side base for the STORAGESERVICE RPC service. A subclass implements one method per procedure, and
 * call() routes each incoming request to the matching method by its procedure id.
 */
public abstract class STORAGESERVICEServiceSkeleton implements RpcMethod {

    /**
     * Built once per skeleton instance, so every getDeclaration call on the same skeleton returns
     * the same Declaration object.
     */
    private final RpcDeclaration declaration = new Declaration();

    @Override
    public RpcDeclaration getDeclaration() {
        return declaration;
    }

    public abstract void read(STORAGESERVICE.StorageServiceRequest request, RpcContext ctx);

    /**
     * The only handler that gets the ReusableBuffer; call hands it the payload argument as it
     * arrived, and no other handler sees it.
     */
    public abstract void write(STORAGESERVICE.StorageServiceRequest request, ReusableBuffer data, RpcContext ctx);

    public abstract void truncate(STORAGESERVICE.StorageServiceRequest request, RpcContext ctx);

    public abstract void deleteFile(STORAGESERVICE.StorageServiceRequest request, RpcContext ctx);

    public abstract void getFileSize(STORAGESERVICE.StorageServiceRequest request, RpcContext ctx);

    public abstract void setLock(STORAGESERVICE.StorageServiceRequest request, RpcContext ctx);

    public abstract void checkLock(STORAGESERVICE.StorageServiceRequest request, RpcContext ctx);

    public abstract void unlock(STORAGESERVICE.StorageServiceRequest request, RpcContext ctx);

    public abstract void resetFile(STORAGESERVICE.StorageServiceRequest request, RpcContext ctx);

    public abstract void syncFile(STORAGESERVICE.StorageServiceRequest request, RpcContext ctx);

    public abstract void getEcState(STORAGESERVICE.StorageServiceRequest request, RpcContext ctx);

    public abstract void commitEcState(STORAGESERVICE.StorageServiceRequest request, RpcContext ctx);

    public abstract void notifyClose(STORAGESERVICE.StorageServiceRequest request, RpcContext ctx);

    public abstract void inconsistentRead(STORAGESERVICE.StorageServiceRequest request, RpcContext ctx);

    public abstract void getObjectVersions(STORAGESERVICE.StorageServiceRequest request, RpcContext ctx);

    public abstract void resetFileForEcRebuild(STORAGESERVICE.StorageServiceRequest request, RpcContext ctx);

    public abstract void updateEcObjectCommitId(STORAGESERVICE.StorageServiceRequest request, RpcContext ctx);

    /**
     * The only handler declaring the checked ErrorResponseException; when it throws, the exception
     * leaves call unchanged, which is one reason call declares that type.
     */
    public abstract void freezeFile(STORAGESERVICE.StorageServiceRequest request, RpcContext ctx) throws ErrorResponseException;

    /**
     * The message was decoded with the request type the declaration names for the id; the payload
     * reaches only the procedures that take data.
     */
    @Override
    public void call(int procId, RpcContext ctx, Message message, ReusableBuffer payload)
            throws RetryableException, ErrorResponseException {
        // Dispatch is on the procedure id alone; the interface id is not checked here. Every case
        // casts to StorageServiceRequest. That cast holds when the message was decoded with the
        // type getRequestMessageForProc gives, since that method returns this one type for each
        // known id; a message of another class would fail the cast with ClassCastException.
        switch (procId) {
            case 1:
                read((STORAGESERVICE.StorageServiceRequest) message, ctx);
                break;
            case 2:
                // The payload is passed on only in this case; for any other id this method does
                // not use it.
                write((STORAGESERVICE.StorageServiceRequest) message, payload, ctx);
                break;
            case 3:
                truncate((STORAGESERVICE.StorageServiceRequest) message, ctx);
                break;
            case 4:
                deleteFile((STORAGESERVICE.StorageServiceRequest) message, ctx);
                break;
            case 5:
                getFileSize((STORAGESERVICE.StorageServiceRequest) message, ctx);
                break;
            case 6:
                setLock((STORAGESERVICE.StorageServiceRequest) message, ctx);
                break;
            case 7:
                checkLock((STORAGESERVICE.StorageServiceRequest) message, ctx);
                break;
            case 8:
                unlock((STORAGESERVICE.StorageServiceRequest) message, ctx);
                break;
            case 9:
                resetFile((STORAGESERVICE.StorageServiceRequest) message, ctx);
                break;
            case 10:
                syncFile((STORAGESERVICE.StorageServiceRequest) message, ctx);
                break;
            // There is no case 11, so a request with id 11 falls through to the default and is
            // rejected.
            case 12:
                getEcState((STORAGESERVICE.StorageServiceRequest) message, ctx);
                break;
            case 13:
                commitEcState((STORAGESERVICE.StorageServiceRequest) message, ctx);
                break;
            case 14:
                notifyClose((STORAGESERVICE.StorageServiceRequest) message, ctx);
                break;
            case 15:
                inconsistentRead((STORAGESERVICE.StorageServiceRequest) message, ctx);
                break;
            case 16:
                getObjectVersions((STORAGESERVICE.StorageServiceRequest) message, ctx);
                break;
            // There is no case 17 either; id 17 falls to the default like any unassigned id.
            case 18:
                resetFileForEcRebuild((STORAGESERVICE.StorageServiceRequest) message, ctx);
                break;
            case 19:
                updateEcObjectCommitId((STORAGESERVICE.StorageServiceRequest) message, ctx);
                break;
            case 20:
                // An ErrorResponseException thrown by freezeFile propagates out of call to its
                // caller.
                freezeFile((STORAGESERVICE.StorageServiceRequest) message, ctx);
                break;
            default:
                // Reached for 0, negative ids, 11, 17 and anything above 20; for example, procId
                // 11 gives INVALID_PROC_ID with the message "Unknown procedure id: 11".
                throw new ErrorResponseException(RPC.ErrorType.INVALID_PROC_ID, "Unknown procedure id: " + procId);
        }
    }

    /**
     * The STORAGESERVICE interface: its id, and the name and request type of each procedure id.
     */
    public static final class Declaration extends RpcDeclaration {

        /**
         * Public, so other code can name the interface without an instance; getInterfaceId returns
         * it widened from int to long, 20 becoming 20L.
         */
        public static final int INTERFACE_ID = 20;

        @Override
        public long getInterfaceId() {
            return INTERFACE_ID;
        }

        @Override
        public String getInterfaceName() {
            return "STORAGESERVICE";
        }

        @Override
        public String getProcName(int procId) {
            // The cases appear in a different order than in call, but a switch matches by value,
            // so order has no effect; what must match call is the set of 18 ids.
            switch (procId) {
                case 1:
                    return "read";
                case 15:
                    return "inconsistentRead";
                case 2:
                    return "write";
                case 3:
                    return "truncate";
                case 4:
                    return "deleteFile";
                case 5:
                    return "getFileSize";
                case 6:
                    return "setLock";
                case 7:
                    return "checkLock";
                case 8:
                    return "unlock";
                case 9:
                    return "resetFile";
                case 10:
                    return "syncFile";
                case 14:
                    return "notifyClose";
                case 16:
                    return "getObjectVersions";
                case 13:
                    return "commitEcState";
                case 18:
                    return "resetFileForEcRebuild";
                case 19:
                    return "updateEcObjectCommitId";
                case 12:
                    return "getEcState";
                case 20:
                    return "freezeFile";
                default:
                    // For ids without a procedure, the name is built from the number; procId 17
                    // yields "unknown(17)", so this method never returns null.
                    return "unknown(" + procId + ")";
            }
        }

        @Override
        public Message getRequestMessageForProc(int procId) {
            // Each known id returns the same StorageServiceRequest default instance, which is what
            // makes the single cast in call valid in every case.
            switch (procId) {
                case 1:
                    return STORAGESERVICE.StorageServiceRequest.getDefaultInstance();
                case 15:
                    return STORAGESERVICE.StorageServiceRequest.getDefaultInstance();
                case 2:
                    return STORAGESERVICE.StorageServiceRequest.getDefaultInstance();
                case 3:
                    return STORAGESERVICE.StorageServiceRequest.getDefaultInstance();
                case 4:
                    return STORAGESERVICE.StorageServiceRequest.getDefaultInstance();
                case 5:
                    return STORAGESERVICE.StorageServiceRequest.getDefaultInstance();
                case 6:
                    return STORAGESERVICE.StorageServiceRequest.getDefaultInstance();
                case 7:
                    return STORAGESERVICE.StorageServiceRequest.getDefaultInstance();
                case 8:
                    return STORAGESERVICE.StorageServiceRequest.getDefaultInstance();
                case 9:
                    return STORAGESERVICE.StorageServiceRequest.getDefaultInstance();
                case 10:
                    return STORAGESERVICE.StorageServiceRequest.getDefaultInstance();
                case 14:
                    return STORAGESERVICE.StorageServiceRequest.getDefaultInstance();
                case 16:
                    return STORAGESERVICE.StorageServiceRequest.getDefaultInstance();
                case 13:
                    return STORAGESERVICE.StorageServiceRequest.getDefaultInstance();
                case 18:
                    return STORAGESERVICE.StorageServiceRequest.getDefaultInstance();
                case 19:
                    return STORAGESERVICE.StorageServiceRequest.getDefaultInstance();
                case 12:
                    return STORAGESERVICE.StorageServiceRequest.getDefaultInstance();
                case 20:
                    return STORAGESERVICE.StorageServiceRequest.getDefaultInstance();
                default:
                    // Unknown ids, including 11 and 17, get null rather than a request type.
                    return null;
            }
        }
    }
}
