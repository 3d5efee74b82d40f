/*
 * Routes decoded MRCMANAGEMENT requests to abstract handlers and also describes the same set of
 * procedures. call() switches on the procedure id, casts the already decoded Message to that id's
 * request type and calls the matching subclass method. Every handler returns void, so replies
 * travel through the RpcContext. The nested Declaration gives the interface id and name, a display
 * name for each procedure and a default request message for each procedure. The casts in call()
 * succeed only for a message of the type getRequestMessageForProc returns for the same id, so the
 * three switch tables, each covering the same 26 ids, have to be edited together; the skeleton's
 * only field is a final Declaration.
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
 * Server-side base for the MRCMANAGEMENT RPC service. A subclass implements one method per
 * procedure, and call() routes each incoming request to the matching method by numeric procedure
 * id.
 */
public abstract class MRCMANAGEMENTServiceSkeleton implements RpcMethod {

    /**
     * One declaration instance is created per skeleton and returned on every getDeclaration()
     * call.
     */
    private final RpcDeclaration declaration = new Declaration();

    @Override
    public RpcDeclaration getDeclaration() {
        // The same Declaration object, created with the skeleton, is returned each time, so
        // repeated calls allocate nothing and every caller sees one instance.
        return declaration;
    }

    /**
     * Handlers without a throws clause can pass a failure up to call() only as an unchecked
     * exception; any other error they report has to go through ctx.
     */
    public abstract void createVolume(MRCMANAGEMENT.CreateVolumeRequest request, RpcContext ctx);

    public abstract void deleteVolume(MRCMANAGEMENT.DeleteVolumeRequest request, RpcContext ctx);

    public abstract void addReplica(MRCMANAGEMENT.AddReplicaRequest request, RpcContext ctx);

    public abstract void removeReplica(MRCMANAGEMENT.RemoveReplicaRequest request, RpcContext ctx);

    public abstract void getSuitableStorageDevice(MRCMANAGEMENT.GetSuitableStorageDeviceRequest request, RpcContext ctx);

    public abstract void verifyPlacement(MRCMANAGEMENT.VerifyPlacementRequest request, RpcContext ctx);

    /**
     * One of three handlers, with deleteSnapshot and resetAccounting, that may throw
     * ErrorResponseException. call() declares it and passes it up just like its own unknown-id
     * error.
     */
    public abstract void triggerVolumeCheckpoint(MRCMANAGEMENT.TriggerVolumeCheckpointRequest request, RpcContext ctx) throws ErrorResponseException;

    public abstract void getAccounting(MRCMANAGEMENT.GetAccountingRequest request, RpcContext ctx);

    public abstract void replaceStripes(MRCMANAGEMENT.ReplaceStripesRequest request, RpcContext ctx);

    public abstract void createSnapshot(MRCMANAGEMENT.CreateSnapshotRequest request, RpcContext ctx);

    /**
     * Declares both checked exceptions that call() declares, so it has the widest throws clause of
     * any handler here.
     */
    public abstract void deleteSnapshot(MRCMANAGEMENT.DeleteSnapshotRequest request, RpcContext ctx) throws RetryableException, ErrorResponseException;

    public abstract void listSnapshots(MRCMANAGEMENT.ListSnapshotsRequest request, RpcContext ctx);

    public abstract void getEffectiveVolumeConfiguration(MRCMANAGEMENT.GetEffectiveVolumeConfigurationRequest request, RpcContext ctx);

    public abstract void createMirroredVolume(MRCMANAGEMENT.CreateMirroredVolumeRequest request, RpcContext ctx);

    public abstract void disconnectMirroredVolume(MRCMANAGEMENT.DisconnectMirroredVolumeRequest request, RpcContext ctx);

    public abstract void unregisterVolumeMirror(MRCMANAGEMENT.UnregisterVolumeMirrorRequest request, RpcContext ctx);

    public abstract void updateVolumeMirrorRegistration(MRCMANAGEMENT.UpdateVolumeMirrorRegistrationRequest request, RpcContext ctx);

    public abstract void listVolumeMirrors(MRCMANAGEMENT.ListVolumeMirrorsRequest request, RpcContext ctx);

    public abstract void forgetOrphanedFile(MRCMANAGEMENT.ForgetOrphanedFileRequest request, RpcContext ctx);

    public abstract void setVolumeMode(MRCMANAGEMENT.SetVolumeModeRequest request, RpcContext ctx);

    public abstract void getVolumeMode(MRCMANAGEMENT.GetVolumeModeRequest request, RpcContext ctx);

    public abstract void streamAccounting(MRCMANAGEMENT.StreamAccountingRequest request, RpcContext ctx);

    public abstract void getFileMetadataDump(MRCMANAGEMENT.GetFileMetadataDumpRequest request, RpcContext ctx);

    public abstract void resolveFilePath(MRCMANAGEMENT.ResolveFilePathRequest request, RpcContext ctx);

    public abstract void updateSnapshot(MRCMANAGEMENT.UpdateSnapshotRequest request, RpcContext ctx);

    /**
     * Bound to id 17 in all three switch tables even though it is declared last.
     */
    public abstract void resetAccounting(MRCMANAGEMENT.ResetAccountingRequest resetAccountingRequest, RpcContext ctx) throws ErrorResponseException;

    /**
     * The payload buffer is not passed to any handler here. Only the decoded message and the
     * context reach the handlers. Handlers return nothing, so any reply must go through ctx.
     */
    @Override
    public void call(int procId, RpcContext ctx, Message message,
                     ReusableBuffer payload)
            throws RetryableException, ErrorResponseException {
        // Dispatch from the wire procedure id to the abstract handler. The ids are part of the
        // protocol, so they must never be renumbered. Gaps such as 3, 4, 7–9 and 22 have no
        // handler and fall through to the default error.
        switch(procId) {
            case 1:
                // Each cast assumes the caller decoded the message with the request type
                // registered for this id. A mismatched message type fails with ClassCastException
                // rather than an ErrorResponseException.
                createVolume((MRCMANAGEMENT.CreateVolumeRequest) message, ctx);
                // Each case ends in break. Without it, control would fall into the next case and
                // cast the same message to a second, unrelated request type, failing with
                // ClassCastException.
                break;
            case 2:
                deleteVolume((MRCMANAGEMENT.DeleteVolumeRequest) message, ctx);
                break;
            case 5:
                addReplica((MRCMANAGEMENT.AddReplicaRequest) message, ctx);
                break;
            case 6:
                removeReplica((MRCMANAGEMENT.RemoveReplicaRequest) message, ctx);
                break;
            case 10:
                getSuitableStorageDevice((MRCMANAGEMENT.GetSuitableStorageDeviceRequest) message, ctx);
                break;
            case 11:
                verifyPlacement((MRCMANAGEMENT.VerifyPlacementRequest) message, ctx);
                break;
            case 16:
                // An ErrorResponseException from this handler leaves call() at once; the break is
                // skipped and no other handler runs.
                triggerVolumeCheckpoint((MRCMANAGEMENT.TriggerVolumeCheckpointRequest) message, ctx);
                break;
            // Id 17 is declared near the end of the abstract methods, yet it sits between 16 and
            // 18 in the numbering. Declaration order does not matter; only the case label binds
            // the id.
            case 17:
                resetAccounting((MRCMANAGEMENT.ResetAccountingRequest) message, ctx);
                break;
            case 18:
                getAccounting((MRCMANAGEMENT.GetAccountingRequest) message, ctx);
                break;
            case 19:
                replaceStripes((MRCMANAGEMENT.ReplaceStripesRequest) message, ctx);
                break;
            case 20:
                // Snapshot procedures are spread over ids 20, 21, 23 and 33. Id 22 between them
                // has no case here or in either Declaration table.
                createSnapshot((MRCMANAGEMENT.CreateSnapshotRequest) message, ctx);
                break;
            // deleteSnapshot is the only handler here that may throw RetryableException. call()
            // declares that exception so it propagates to the caller unchanged.
            case 21:
                deleteSnapshot((MRCMANAGEMENT.DeleteSnapshotRequest) message, ctx);
                break;
            case 23:
                listSnapshots((MRCMANAGEMENT.ListSnapshotsRequest) message, ctx);
                break;
            case 24:
                getEffectiveVolumeConfiguration((MRCMANAGEMENT.GetEffectiveVolumeConfigurationRequest) message, ctx);
                break;
            case 25:
                createMirroredVolume((MRCMANAGEMENT.CreateMirroredVolumeRequest) message, ctx);
                break;
            case 26:
                disconnectMirroredVolume((MRCMANAGEMENT.DisconnectMirroredVolumeRequest) message, ctx);
                break;
            case 27:
                forgetOrphanedFile((MRCMANAGEMENT.ForgetOrphanedFileRequest) message, ctx);
                break;
            case 28:
                // setVolumeMode and getVolumeMode use adjacent ids 28 and 29 but separate request
                // types, so each id needs its own cast.
                setVolumeMode((MRCMANAGEMENT.SetVolumeModeRequest) message, ctx);
                break;
            case 29:
                getVolumeMode((MRCMANAGEMENT.GetVolumeModeRequest) message, ctx);
                break;
            case 30:
                // Like every handler, this one runs synchronously inside call(), which returns
                // only after the handler returns or throws.
                streamAccounting((MRCMANAGEMENT.StreamAccountingRequest) message, ctx);
                break;
            case 31:
                getFileMetadataDump((MRCMANAGEMENT.GetFileMetadataDumpRequest) message, ctx);
                break;
            case 32:
                resolveFilePath((MRCMANAGEMENT.ResolveFilePathRequest) message, ctx);
                break;
            case 33:
                updateSnapshot((MRCMANAGEMENT.UpdateSnapshotRequest) message, ctx);
                break;
            // Ids 34–36 belong to mirror registration. They follow 25 and 26, which cover mirrored
            // volume creation and disconnection, with unrelated procedures numbered in between.
            case 34:
                unregisterVolumeMirror((MRCMANAGEMENT.UnregisterVolumeMirrorRequest) message, ctx);
                break;
            case 35:
                updateVolumeMirrorRegistration((MRCMANAGEMENT.UpdateVolumeMirrorRegistrationRequest) message, ctx);
                break;
            case 36:
                // Id 36 is the highest id handled, so any larger value reaches the default branch.
                listVolumeMirrors((MRCMANAGEMENT.ListVolumeMirrorsRequest) message, ctx);
                break;
            // An unknown id produces an INVALID_PROC_ID error response instead of being ignored. A
            // new procedure therefore needs both an abstract method and a case here, or callers
            // will get this error.
            default:
                // For example, procId 22 raises INVALID_PROC_ID with the text "Unknown procedure
                // id: 22". Zero and negative ids fail the same way.
                throw new ErrorResponseException(RPC.ErrorType.INVALID_PROC_ID, "Unknown procedure id: "+procId);
        }
    }

    /**
     * The MRCMANAGEMENT interface: its id, and the name and request type of each procedure id.
     */
    public static final class Declaration extends RpcDeclaration {

        /**
         * getInterfaceId widens this int to the long the base class expects, so 2 is reported as
         * 2L. Being public and static, it can be read without a Declaration instance.
         */
        public static final int INTERFACE_ID = 2;

        @Override
        public long getInterfaceId() {
            return INTERFACE_ID;
        }

        @Override
        public String getInterfaceName() {
            // The name matches the outer type MRCMANAGEMENT that holds every request type used in
            // this file.
            return "MRCMANAGEMENT";
        }

        /**
         * Returns the handler method name for each known id, so a name from here identifies the
         * abstract method call() invokes for that id. Unlike call(), an unknown id does not throw:
         * id 7 yields "unknown(7)", so the result is always a usable string.
         */
        @Override
        public String getProcName(int procId) {
            switch (procId) {
                // These case labels must match those in call(). A name added here without a case
                // there would name a procedure that call() rejects with INVALID_PROC_ID.
                case 1:
                    return "createVolume";
                case 2:
                    return "deleteVolume";
                case 5:
                    return "addReplica";
                case 6:
                    return "removeReplica";
                case 10:
                    return "getSuitableStorageDevice";
                case 11:
                    return "verifyPlacement";
                case 16:
                    return "triggerVolumeCheckpoint";
                case 17:
                    return "resetAccounting";
                case 18:
                    return "getAccounting";
                case 19:
                    return "replaceStripes";
                case 20:
                    return "createSnapshot";
                case 21:
                    return "deleteSnapshot";
                case 23:
                    return "listSnapshots";
                case 24:
                    return "getEffectiveVolumeConfiguration";
                case 25:
                    return "createMirroredVolume";
                case 26:
                    return "disconnectMirroredVolume";
                case 27:
                    return "forgetOrphanedFile";
                case 28:
                    return "setVolumeMode";
                case 29:
                    return "getVolumeMode";
                case 30:
                    return "streamAccounting";
                case 31:
                    return "getFileMetadataDump";
                case 32:
                    return "resolveFilePath";
                case 33:
                    return "updateSnapshot";
                case 34:
                    return "unregisterVolumeMirror";
                case 35:
                    return "updateVolumeMirrorRegistration";
                case 36:
                    return "listVolumeMirrors";
                default:
                    // String concatenation converts the int, so -1 gives "unknown(-1)".
                    return "unknown(" + procId + ")";
            }
        }

        /**
         * Returns the protobuf default instance of the request type registered for the id. That
         * instance can act as the prototype for parsing an incoming payload into the type call()
         * casts to. Unknown ids return null rather than throwing, so a caller has to handle null.
         */
        @Override
        public Message getRequestMessageForProc(int procId) {
            switch (procId) {
                case 1:
                    // getDefaultInstance hands back the type's shared, immutable empty message, so
                    // a lookup allocates nothing and the result is not a filled-in request.
                    return MRCMANAGEMENT.CreateVolumeRequest.getDefaultInstance();
                case 2:
                    return MRCMANAGEMENT.DeleteVolumeRequest.getDefaultInstance();
                case 5:
                    return MRCMANAGEMENT.AddReplicaRequest.getDefaultInstance();
                case 6:
                    return MRCMANAGEMENT.RemoveReplicaRequest.getDefaultInstance();
                case 10:
                    return MRCMANAGEMENT.GetSuitableStorageDeviceRequest.getDefaultInstance();
                case 11:
                    return MRCMANAGEMENT.VerifyPlacementRequest.getDefaultInstance();
                case 16:
                    return MRCMANAGEMENT.TriggerVolumeCheckpointRequest.getDefaultInstance();
                case 17:
                    // The type here must be the ResetAccountingRequest that call() casts to for id
                    // 17. A different type would make every id 17 request fail with
                    // ClassCastException in call().
                    return MRCMANAGEMENT.ResetAccountingRequest.getDefaultInstance();
                case 18:
                    return MRCMANAGEMENT.GetAccountingRequest.getDefaultInstance();
                case 19:
                    return MRCMANAGEMENT.ReplaceStripesRequest.getDefaultInstance();
                case 20:
                    return MRCMANAGEMENT.CreateSnapshotRequest.getDefaultInstance();
                case 21:
                    return MRCMANAGEMENT.DeleteSnapshotRequest.getDefaultInstance();
                case 23:
                    return MRCMANAGEMENT.ListSnapshotsRequest.getDefaultInstance();
                case 24:
                    return MRCMANAGEMENT.GetEffectiveVolumeConfigurationRequest.getDefaultInstance();
                case 25:
                    return MRCMANAGEMENT.CreateMirroredVolumeRequest.getDefaultInstance();
                case 26:
                    return MRCMANAGEMENT.DisconnectMirroredVolumeRequest.getDefaultInstance();
                case 27:
                    return MRCMANAGEMENT.ForgetOrphanedFileRequest.getDefaultInstance();
                case 28:
                    return MRCMANAGEMENT.SetVolumeModeRequest.getDefaultInstance();
                case 29:
                    return MRCMANAGEMENT.GetVolumeModeRequest.getDefaultInstance();
                case 30:
                    return MRCMANAGEMENT.StreamAccountingRequest.getDefaultInstance();
                case 31:
                    return MRCMANAGEMENT.GetFileMetadataDumpRequest.getDefaultInstance();
                case 32:
                    return MRCMANAGEMENT.ResolveFilePathRequest.getDefaultInstance();
                case 33:
                    return MRCMANAGEMENT.UpdateSnapshotRequest.getDefaultInstance();
                case 34:
                    return MRCMANAGEMENT.UnregisterVolumeMirrorRequest.getDefaultInstance();
                case 35:
                    return MRCMANAGEMENT.UpdateVolumeMirrorRegistrationRequest.getDefaultInstance();
                case 36:
                    return MRCMANAGEMENT.ListVolumeMirrorsRequest.getDefaultInstance();
                default:
                    // The three tables differ only on unknown ids: call() throws, getProcName
                    // returns a placeholder string, and this method returns null.
                    return null;
            }
        }
    }
}
