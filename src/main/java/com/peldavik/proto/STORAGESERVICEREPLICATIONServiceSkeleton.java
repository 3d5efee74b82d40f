/*
 * Receives STORAGESERVICEREPLICATION requests on the server side under interface id 22.
 * Declaration maps each of fifteen procedure ids, 1 to 5 and 9 to 18, to a name and a default
 * request instance. call casts each decoded request and dispatches it to one of fifteen abstract
 * handlers that a subclass implements. Ids 5 and 14 are the only ones whose handlers also receive
 * the payload buffer that came with the request; every other handler sees only the message and its
 * RpcContext. The three switches in call, getProcName and getRequestMessageForProc must list the
 * same ids with the same pairings.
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
 * Server-side base for the STORAGESERVICEREPLICATION RPC service. A subclass implements one method per procedure, and
 * call() routes each incoming request to the matching method by its procedure id.
 */
public abstract class STORAGESERVICEREPLICATIONServiceSkeleton implements RpcMethod {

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
     * Handlers return nothing, so apart from the exception backupFreezeFile declares, ctx is their
     * only route back to the caller.
     */
    public abstract void getReplicaStatus(STORAGESERVICEREPLICATION.ReplicaStatusRequest request, RpcContext ctx);

    public abstract void forceBackupReset(STORAGESERVICEREPLICATION.ForceBackupResetRequest request, RpcContext ctx);

    public abstract void readObject(STORAGESERVICEREPLICATION.ReadObjectRequest request, RpcContext ctx);

    public abstract void backupTruncateShrink(STORAGESERVICEREPLICATION.BackupTruncateShrinkRequest request, RpcContext ctx);

    /**
     * Receives, as data, the payload that call was given, in the argument order request, data,
     * ctx; call passes it through unchecked.
     */
    public abstract void backupWrite(STORAGESERVICEREPLICATION.BackupWriteRequest request, ReusableBuffer data, RpcContext ctx);

    public abstract void setFileLockList(STORAGESERVICEREPLICATION.SetFileLockListRequest request, RpcContext ctx);

    public abstract void getTruncateLog(STORAGESERVICEREPLICATION.GetTruncateLogRequest request, RpcContext ctx);

    public abstract void initializeBackup(STORAGESERVICEREPLICATION.InitializeBackupRequest request, RpcContext ctx);

    public abstract void setTruncateLog(STORAGESERVICEREPLICATION.SetTruncateLogRequest request, RpcContext ctx);

    public abstract void backupECCommit(STORAGESERVICEREPLICATION.BackupECCommitRequest request, RpcContext ctx);

    /**
     * Takes InitialFastWriteRequest, a type not named after the method; id 14 pairs the two in all
     * three switches.
     */
    public abstract void backupInitialFastWrite(STORAGESERVICEREPLICATION.InitialFastWriteRequest request, ReusableBuffer data, RpcContext ctx);

    public abstract void backupSyncFile(STORAGESERVICEREPLICATION.BackupSyncFileRequest request, RpcContext ctx);

    public abstract void getBackupResetState(STORAGESERVICEREPLICATION.BackupResetStateRequest request, RpcContext ctx);

    public abstract void backupUpdateEcObjectCommitId(STORAGESERVICEREPLICATION.BackupUpdateEcObjectCommitIdRequest request, RpcContext ctx);

    /**
     * The only handler that declares a checked exception; call already declares
     * ErrorResponseException, so a throw here passes through call to its caller unchanged.
     */
    public abstract void backupFreezeFile(STORAGESERVICEREPLICATION.BackupFreezeFileRequest request, RpcContext ctx) throws ErrorResponseException;

    /**
     * The message was decoded with the request type the declaration names for the id; the payload
     * reaches only the procedures that take data.
     */
    @Override
    public void call(int procId, RpcContext ctx, Message message, ReusableBuffer payload)
            throws RetryableException, ErrorResponseException {
        // Ids 6, 7 and 8 have no case and end in the default, as do ids below 1 and above 18.
        switch (procId) {
            case 1:
                // The cast relies on the message having been decoded as the type Declaration names
                // for the id; any other type would throw ClassCastException.
                getReplicaStatus((STORAGESERVICEREPLICATION.ReplicaStatusRequest) message, ctx);
                break;
            case 2:
                forceBackupReset((STORAGESERVICEREPLICATION.ForceBackupResetRequest) message, ctx);
                break;
            case 3:
                readObject((STORAGESERVICEREPLICATION.ReadObjectRequest) message, ctx);
                break;
            case 4:
                backupTruncateShrink((STORAGESERVICEREPLICATION.BackupTruncateShrinkRequest) message, ctx);
                break;
            case 5:
                // One of only two cases that forward the payload; the others drop it.
                backupWrite((STORAGESERVICEREPLICATION.BackupWriteRequest) message, payload, ctx);
                break;
            case 9:
                setFileLockList((STORAGESERVICEREPLICATION.SetFileLockListRequest) message, ctx);
                break;
            case 10:
                getTruncateLog((STORAGESERVICEREPLICATION.GetTruncateLogRequest) message, ctx);
                break;
            case 11:
                initializeBackup((STORAGESERVICEREPLICATION.InitializeBackupRequest) message, ctx);
                break;
            case 12:
                setTruncateLog((STORAGESERVICEREPLICATION.SetTruncateLogRequest) message, ctx);
                break;
            case 13:
                backupECCommit((STORAGESERVICEREPLICATION.BackupECCommitRequest) message, ctx);
                break;
            case 14:
                backupInitialFastWrite((STORAGESERVICEREPLICATION.InitialFastWriteRequest) message, payload, ctx);
                break;
            case 15:
                backupSyncFile((STORAGESERVICEREPLICATION.BackupSyncFileRequest) message, ctx);
                break;
            case 16:
                getBackupResetState((STORAGESERVICEREPLICATION.BackupResetStateRequest) message, ctx);
                break;
            case 17:
                backupUpdateEcObjectCommitId((STORAGESERVICEREPLICATION.BackupUpdateEcObjectCommitIdRequest) message, ctx);
                break;
            case 18:
                // An ErrorResponseException from backupFreezeFile leaves call here, and the break
                // is then not reached.
                backupFreezeFile((STORAGESERVICEREPLICATION.BackupFreezeFileRequest) message, ctx);
                break;
            default:
                // For example, procId 7 throws with type INVALID_PROC_ID and the text "Unknown
                // procedure id: 7", and no handler runs.
                throw new ErrorResponseException(RPC.ErrorType.INVALID_PROC_ID, "Unknown procedure id: " + procId);
        }
    }

    /**
     * The STORAGESERVICEREPLICATION interface: its id, and the name and request type of each procedure id.
     */
    public static final class Declaration extends RpcDeclaration {

        /**
         * The client sends under this same constant, so the two sides share one value.
         */
        public static final int INTERFACE_ID = 22;

        @Override
        public long getInterfaceId() {
            return INTERFACE_ID;
        }

        @Override
        public String getInterfaceName() {
            return "STORAGESERVICEREPLICATION";
        }

        /**
         * Cases are ordered differently from call, so when adding a procedure, check the id in all
         * three switches by value, not by position; an id such as 8 gives "unknown(8)".
         */
        @Override
        public String getProcName(int procId) {
            switch (procId) {
                case 13:
                    return "backupECCommit";
                case 17:
                    return "backupUpdateEcObjectCommitId";
                case 18:
                    return "backupFreezeFile";
                case 14:
                    return "backupInitialFastWrite";
                case 15:
                    return "backupSyncFile";
                case 5:
                    return "backupWrite";
                case 4:
                    return "backupTruncateShrink";
                case 3:
                    return "readObject";
                case 1:
                    return "getReplicaStatus";
                case 2:
                    return "forceBackupReset";
                case 16:
                    return "getBackupResetState";
                case 10:
                    return "getTruncateLog";
                case 11:
                    return "initializeBackup";
                case 9:
                    return "setFileLockList";
                case 12:
                    return "setTruncateLog";
                default:
                    return "unknown(" + procId + ")";
            }
        }

        /**
         * Each default instance names the type that call later casts to for the same id; a
         * mismatched pair would make that cast throw ClassCastException.
         */
        @Override
        public Message getRequestMessageForProc(int procId) {
            switch (procId) {
                case 13:
                    return STORAGESERVICEREPLICATION.BackupECCommitRequest.getDefaultInstance();
                case 17:
                    return STORAGESERVICEREPLICATION.BackupUpdateEcObjectCommitIdRequest.getDefaultInstance();
                case 18:
                    return STORAGESERVICEREPLICATION.BackupFreezeFileRequest.getDefaultInstance();
                case 14:
                    return STORAGESERVICEREPLICATION.InitialFastWriteRequest.getDefaultInstance();
                case 15:
                    return STORAGESERVICEREPLICATION.BackupSyncFileRequest.getDefaultInstance();
                case 5:
                    return STORAGESERVICEREPLICATION.BackupWriteRequest.getDefaultInstance();
                case 4:
                    return STORAGESERVICEREPLICATION.BackupTruncateShrinkRequest.getDefaultInstance();
                case 3:
                    return STORAGESERVICEREPLICATION.ReadObjectRequest.getDefaultInstance();
                case 1:
                    return STORAGESERVICEREPLICATION.ReplicaStatusRequest.getDefaultInstance();
                case 2:
                    return STORAGESERVICEREPLICATION.ForceBackupResetRequest.getDefaultInstance();
                case 16:
                    return STORAGESERVICEREPLICATION.BackupResetStateRequest.getDefaultInstance();
                case 10:
                    return STORAGESERVICEREPLICATION.GetTruncateLogRequest.getDefaultInstance();
                case 11:
                    return STORAGESERVICEREPLICATION.InitializeBackupRequest.getDefaultInstance();
                case 9:
                    return STORAGESERVICEREPLICATION.SetFileLockListRequest.getDefaultInstance();
                case 12:
                    return STORAGESERVICEREPLICATION.SetTruncateLogRequest.getDefaultInstance();
                default:
                    // Unknown ids get null here, while getProcName gives a string for them, so
                    // callers of this lookup must handle null.
                    return null;
            }
        }
    }
}
