/*
 * Server-side dispatch for the DIRVOLUMES interface. A subclass implements twenty-four abstract
 * handlers, and call() casts the decoded request to the type for its procedure id before invoking
 * the matching handler with the RpcContext. The nested Declaration supplies the interface id, the
 * interface name, a readable name per procedure and the empty request instance that belongs to
 * each id. The three switches (call(), getProcName and getRequestMessageForProc) use ids 1 to 24
 * in the same order, and DIRVOLUMESServiceClient sends those same numbers, so all four must change
 * together. Handlers return void, so call() itself hands back no response object.
 */
package com.peldavik.proto;

import com.google.protobuf.Message;
import com.peldavik.database.transaction.RetryableException;
import com.peldavik.foundation.AccessDeniedException;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.buffer.ReusableBuffer;
import com.peldavik.rpc.RpcContext;
import com.peldavik.rpc.RpcDeclaration;
import com.peldavik.rpc.RpcMethod;

import java.io.IOException;

/**
 * Server-side base for the DIRVOLUMES RPC service. A subclass implements one method per procedure, and
 * call() routes each incoming request to the matching method by its procedure id.
 */
public abstract class DIRVOLUMESServiceSkeleton implements RpcMethod {

    /**
     * One Declaration is created per skeleton instance and getDeclaration returns it unchanged.
     * Declaration has no fields of its own beyond the constant, so every instance answers
     * identically.
     */
    private final RpcDeclaration declaration = new Declaration();

    @Override
    public RpcDeclaration getDeclaration() {
        return declaration;
    }

    /**
     * Handlers get the request already cast to its exact type. Handlers declared without a throws
     * clause cannot throw checked exceptions, so a failure in them can only leave as an unchecked
     * exception through call().
     */
    public abstract void createVolume(DIRVOLUMES.CreateVolumeRequest request, RpcContext ctx);

    public abstract void renameVolume(DIRVOLUMES.RenameVolumeRequest request, RpcContext ctx);

    public abstract void deleteVolume(DIRVOLUMES.DeleteVolumeRequest request, RpcContext ctx);

    /**
     * eraseVolume and cancelVolumeErasure may throw ErrorResponseException, which call() declares
     * and passes on unchanged to its own caller.
     */
    public abstract void eraseVolume(DIRVOLUMES.EraseVolumeRequest request, RpcContext ctx) throws ErrorResponseException;

    public abstract void cancelVolumeErasure(DIRVOLUMES.CancelVolumeErasureRequest request, RpcContext ctx) throws ErrorResponseException;

    public abstract void getVolumes(DIRVOLUMES.GetVolumesRequest request, RpcContext ctx);

    public abstract void getVolumeMappingInfos(DIRVOLUMES.GetVolumeMappingInfosRequest request, RpcContext ctx);

    /**
     * AccessDeniedException is not in call()'s throws list. For the switch in call() to compile,
     * it must be unchecked or a subclass of one of the exceptions call() declares.
     */
    public abstract void getVolumeList(DIRVOLUMES.GetVolumeListRequest request, RpcContext ctx) throws AccessDeniedException;

    public abstract void getVolumeCount(DIRVOLUMES.GetVolumeCountRequest request, RpcContext ctx);

    public abstract void updateReplicaSet(DIRVOLUMES.UpdateReplicaSetRequest request, RpcContext ctx);

    /**
     * setPreferredPrimaryReplica and getEffectiveVolumeConfiguration also throw
     * ErrorResponseException, which call() passes on unchanged.
     */
    public abstract void setPreferredPrimaryReplica(DIRVOLUMES.SetPreferredPrimaryReplicaRequest request, RpcContext ctx) throws ErrorResponseException;

    public abstract void resolveVolumeName(DIRVOLUMES.ResolveVolumeNameRequest request, RpcContext ctx);

    public abstract void getVolumeTenant(DIRVOLUMES.GetVolumeTenantRequest request, RpcContext ctx);

    public abstract void configureVolume(DIRVOLUMES.ConfigureVolumeRequest request, RpcContext ctx);

    public abstract void setMirroredVolumeSource(DIRVOLUMES.SetMirroredVolumeSourceRequest request, RpcContext ctx);

    public abstract void getEffectiveVolumeConfiguration(DIRVOLUMES.GetEffectiveVolumeConfigurationRequest request, RpcContext ctx) throws ErrorResponseException;

    public abstract void checkVolumeReplicas(DIRVOLUMES.CheckVolumeReplicasRequest request, RpcContext ctx);

    public abstract void handleMirroredVolumeDisconnect(DIRVOLUMES.HandleMirroredVolumeDisconnectRequest request, RpcContext ctx);

    public abstract void statVolume(DIRVOLUMES.StatVolumeRequest request, RpcContext ctx);

    public abstract void resetTombstones(DIRVOLUMES.ResetTombstonesRequest request, RpcContext ctx);

    public abstract void updateAsyncReplicationState(DIRVOLUMES.UpdateAsyncReplicationStateRequest request, RpcContext ctx);

    public abstract void streamVolumeInfo(DIRVOLUMES.StreamVolumeInfoRequest request, RpcContext ctx);

    public abstract void streamVolumeMappings(DIRVOLUMES.StreamVolumeMappingsRequest request, RpcContext ctx);

    public abstract void terminateStreamVolumeMappings(DIRVOLUMES.TerminateStreamVolumeMappingsRequest request, RpcContext ctx);

    /**
     * The message was decoded with the request type the declaration names for the id; the payload
     * reaches only the procedures that take data.
     */
    @Override
    public void call(int procId, RpcContext ctx, Message message, ReusableBuffer payload)
            throws RetryableException, ErrorResponseException, IOException {
        // Dispatch uses procId alone. The message must be of the type getRequestMessageForProc
        // returns for that id; otherwise the cast in the case throws ClassCastException, for
        // example a GetVolumesRequest arriving with id 1.
        switch (procId) {
            case 1:
                createVolume((DIRVOLUMES.CreateVolumeRequest) message, ctx);
                // Each break ends dispatch after one handler. Without it, a request with id 1
                // would also be cast to RenameVolumeRequest and fail, or run a second handler.
                break;
            case 2:
                renameVolume((DIRVOLUMES.RenameVolumeRequest) message, ctx);
                break;
            case 3:
                deleteVolume((DIRVOLUMES.DeleteVolumeRequest) message, ctx);
                break;
            case 4:
                eraseVolume((DIRVOLUMES.EraseVolumeRequest) message, ctx);
                break;
            case 5:
                cancelVolumeErasure((DIRVOLUMES.CancelVolumeErasureRequest) message, ctx);
                break;
            case 6:
                getVolumes((DIRVOLUMES.GetVolumesRequest) message, ctx);
                break;
            case 7:
                getVolumeMappingInfos((DIRVOLUMES.GetVolumeMappingInfosRequest) message, ctx);
                break;
            case 8:
                getVolumeList((DIRVOLUMES.GetVolumeListRequest) message, ctx);
                break;
            case 9:
                // Ids 9 to 24 follow the same cast-and-invoke form. Each case number must equal
                // the id the client sends for that method name.
                getVolumeCount((DIRVOLUMES.GetVolumeCountRequest) message, ctx);
                break;
            case 10:
                updateReplicaSet((DIRVOLUMES.UpdateReplicaSetRequest) message, ctx);
                break;
            case 11:
                setPreferredPrimaryReplica((DIRVOLUMES.SetPreferredPrimaryReplicaRequest) message, ctx);
                break;
            case 12:
                resolveVolumeName((DIRVOLUMES.ResolveVolumeNameRequest) message, ctx);
                break;
            case 13:
                getVolumeTenant((DIRVOLUMES.GetVolumeTenantRequest) message, ctx);
                break;
            case 14:
                configureVolume((DIRVOLUMES.ConfigureVolumeRequest) message, ctx);
                break;
            case 15:
                setMirroredVolumeSource((DIRVOLUMES.SetMirroredVolumeSourceRequest) message, ctx);
                break;
            case 16:
                getEffectiveVolumeConfiguration((DIRVOLUMES.GetEffectiveVolumeConfigurationRequest) message, ctx);
                break;
            case 17:
                checkVolumeReplicas((DIRVOLUMES.CheckVolumeReplicasRequest) message, ctx);
                break;
            case 18:
                handleMirroredVolumeDisconnect((DIRVOLUMES.HandleMirroredVolumeDisconnectRequest) message, ctx);
                break;
            case 19:
                statVolume((DIRVOLUMES.StatVolumeRequest) message, ctx);
                break;
            case 20:
                resetTombstones((DIRVOLUMES.ResetTombstonesRequest) message, ctx);
                break;
            case 21:
                updateAsyncReplicationState((DIRVOLUMES.UpdateAsyncReplicationStateRequest) message, ctx);
                break;
            case 22:
                streamVolumeInfo((DIRVOLUMES.StreamVolumeInfoRequest) message, ctx);
                break;
            case 23:
                streamVolumeMappings((DIRVOLUMES.StreamVolumeMappingsRequest) message, ctx);
                break;
            case 24:
                terminateStreamVolumeMappings((DIRVOLUMES.TerminateStreamVolumeMappingsRequest) message, ctx);
                break;
            default:
                // Any id outside 1 to 24, such as 0 or 25, becomes an ErrorResponseException of
                // type INVALID_PROC_ID, for example "Unknown procedure id: 25", rather than
                // silently doing nothing.
                throw new ErrorResponseException(RPC.ErrorType.INVALID_PROC_ID, "Unknown procedure id: " + procId);
        }
    }

    /**
     * The DIRVOLUMES interface: its id, and the name and request type of each procedure id.
     */
    public static final class Declaration extends RpcDeclaration {

        /**
         * Read by DIRVOLUMESServiceClient for every send and by getInterfaceId on the server side,
         * so both sides use the same number as long as they are built together.
         */
        public static final int INTERFACE_ID = 11;

        @Override
        public long getInterfaceId() {
            // The int constant is widened to long to fit the declared return type; the value is
            // unchanged.
            return INTERFACE_ID;
        }

        @Override
        public String getInterfaceName() {
            return "DIRVOLUMES";
        }

        @Override
        public String getProcName(int procId) {
            // Unlike call(), an unknown id does not throw here; it yields a placeholder, so 30
            // becomes "unknown(30)" and callers always get a string.
            switch (procId) {
                case 1:
                    return "createVolume";
                case 2:
                    return "renameVolume";
                case 3:
                    return "deleteVolume";
                case 4:
                    return "eraseVolume";
                case 5:
                    return "cancelVolumeErasure";
                case 6:
                    return "getVolumes";
                case 7:
                    return "getVolumeMappingInfos";
                case 8:
                    return "getVolumeList";
                case 9:
                    return "getVolumeCount";
                case 10:
                    return "updateReplicaSet";
                case 11:
                    return "setPreferredPrimaryReplica";
                case 12:
                    return "resolveVolumeName";
                case 13:
                    return "getVolumeTenant";
                case 14:
                    return "configureVolume";
                case 15:
                    return "setMirroredVolumeSource";
                case 16:
                    return "getEffectiveVolumeConfiguration";
                case 17:
                    return "checkVolumeReplicas";
                case 18:
                    return "handleMirroredVolumeDisconnect";
                case 19:
                    return "statVolume";
                case 20:
                    return "resetTombstones";
                case 21:
                    return "updateAsyncReplicationState";
                case 22:
                    return "streamVolumeInfo";
                case 23:
                    return "streamVolumeMappings";
                case 24:
                    return "terminateStreamVolumeMappings";
                default:
                    return "unknown(" + procId + ")";
            }
        }

        @Override
        public Message getRequestMessageForProc(int procId) {
            // Returns the empty default instance of the request type for each id. The message
            // later given to call() must be of this type, which the casts in call() rely on.
            switch (procId) {
                case 1:
                    return DIRVOLUMES.CreateVolumeRequest.getDefaultInstance();
                case 2:
                    return DIRVOLUMES.RenameVolumeRequest.getDefaultInstance();
                case 3:
                    return DIRVOLUMES.DeleteVolumeRequest.getDefaultInstance();
                case 4:
                    return DIRVOLUMES.EraseVolumeRequest.getDefaultInstance();
                case 5:
                    return DIRVOLUMES.CancelVolumeErasureRequest.getDefaultInstance();
                case 6:
                    return DIRVOLUMES.GetVolumesRequest.getDefaultInstance();
                case 7:
                    return DIRVOLUMES.GetVolumeMappingInfosRequest.getDefaultInstance();
                case 8:
                    return DIRVOLUMES.GetVolumeListRequest.getDefaultInstance();
                case 9:
                    return DIRVOLUMES.GetVolumeCountRequest.getDefaultInstance();
                case 10:
                    return DIRVOLUMES.UpdateReplicaSetRequest.getDefaultInstance();
                case 11:
                    return DIRVOLUMES.SetPreferredPrimaryReplicaRequest.getDefaultInstance();
                case 12:
                    return DIRVOLUMES.ResolveVolumeNameRequest.getDefaultInstance();
                case 13:
                    return DIRVOLUMES.GetVolumeTenantRequest.getDefaultInstance();
                case 14:
                    return DIRVOLUMES.ConfigureVolumeRequest.getDefaultInstance();
                case 15:
                    return DIRVOLUMES.SetMirroredVolumeSourceRequest.getDefaultInstance();
                case 16:
                    return DIRVOLUMES.GetEffectiveVolumeConfigurationRequest.getDefaultInstance();
                case 17:
                    return DIRVOLUMES.CheckVolumeReplicasRequest.getDefaultInstance();
                case 18:
                    return DIRVOLUMES.HandleMirroredVolumeDisconnectRequest.getDefaultInstance();
                case 19:
                    return DIRVOLUMES.StatVolumeRequest.getDefaultInstance();
                case 20:
                    return DIRVOLUMES.ResetTombstonesRequest.getDefaultInstance();
                case 21:
                    return DIRVOLUMES.UpdateAsyncReplicationStateRequest.getDefaultInstance();
                case 22:
                    return DIRVOLUMES.StreamVolumeInfoRequest.getDefaultInstance();
                case 23:
                    return DIRVOLUMES.StreamVolumeMappingsRequest.getDefaultInstance();
                case 24:
                    return DIRVOLUMES.TerminateStreamVolumeMappingsRequest.getDefaultInstance();
                default:
                    // Unknown ids yield null rather than an exception, so a caller that decodes
                    // with the result must handle null itself.
                    return null;
            }
        }
    }
}
