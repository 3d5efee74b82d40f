/*
 * Turns each DIRVOLUMES procedure into a Java call on one RpcChannel. Every method passes the
 * channel three things: the interface id from DIRVOLUMESServiceSkeleton.Declaration, a fixed
 * procedure id and the request. The asynchronous form takes an RpcControl the caller created and
 * returns as soon as send does. Only seven procedures also have a blocking overload: it builds the
 * control itself, calls the asynchronous form, then reads and casts the response. The procedure
 * numbers here must match the cases in the skeleton's call(), getProcName and
 * getRequestMessageForProc, because the server picks the handler and the request type by that
 * number alone. Apart from the channel the class holds no state.
 */
package com.peldavik.proto;

import com.peldavik.foundation.PBRPCException;
import com.peldavik.foundation.pbrpc.client.RpcControl;
import com.peldavik.rpc.RpcChannel;

import lombok.SneakyThrows;

/**
 * Client side of the DIRVOLUMES RPC service: each method sends its request through the channel; the
 * response, or the error, reaches the caller through the given RpcControl (created with the default
 * instance of the response type).
 */
public class DIRVOLUMESServiceClient {

    /**
     * Set once in the constructor and used by every send. It is never checked for null, so a null
     * channel fails with NullPointerException only on the first call, not at construction.
     */
    private final RpcChannel channel;

    public DIRVOLUMESServiceClient(RpcChannel channel) {
        this.channel = channel;
    }

    public void createVolume(DIRVOLUMES.CreateVolumeRequest request, RpcControl control) {
        // Procedure id 1 selects createVolume on the server. There is no blocking overload, so
        // callers build the RpcControl from CreateVolume's response default instance themselves
        // and read the result from it.
        channel.send(DIRVOLUMESServiceSkeleton.Declaration.INTERFACE_ID, 1, request, null, control, null, RpcChannel.DEFAULT);
    }

    public void renameVolume(DIRVOLUMES.RenameVolumeRequest request, RpcControl control) {
        channel.send(DIRVOLUMESServiceSkeleton.Declaration.INTERFACE_ID, 2, request, null, control, null, RpcChannel.DEFAULT);
    }

    /** Sends the request and waits for the response; an error response is thrown as PBRPCException. */
    @SneakyThrows
    public DIRVOLUMES.RenameVolumeResponse renameVolume(DIRVOLUMES.RenameVolumeRequest request) {
        // The response type given to create must be the one the cast on the return line names; a
        // mismatch would surface there as ClassCastException.
        RpcControl control = RpcControl.create(DIRVOLUMES.RenameVolumeResponse.getDefaultInstance());
        // Goes through the asynchronous overload, so both forms of renameVolume always send the
        // same procedure id, 2.
        renameVolume(request, control);
        // @SneakyThrows lets the checked PBRPCException from getResponse leave this method without
        // a throws clause, so the compiler does not force callers to catch it even though it can
        // still be thrown.
        return (DIRVOLUMES.RenameVolumeResponse) control.getResponse();
    }

    public void deleteVolume(DIRVOLUMES.DeleteVolumeRequest request, RpcControl control) {
        // Procedure id 3; the blocking overload below reuses this method, so the id is written in
        // one place only.
        channel.send(DIRVOLUMESServiceSkeleton.Declaration.INTERFACE_ID, 3, request, null, control, null, RpcChannel.DEFAULT);
    }

    /** Sends the request and waits for the response; an error response is thrown as PBRPCException. */
    @SneakyThrows
    public DIRVOLUMES.DeleteVolumeResponse deleteVolume(DIRVOLUMES.DeleteVolumeRequest request) {
        // Same three steps as renameVolume: build the control from the response default instance,
        // send under id 3, then read and cast the response.
        RpcControl control = RpcControl.create(DIRVOLUMES.DeleteVolumeResponse.getDefaultInstance());
        deleteVolume(request, control);
        return (DIRVOLUMES.DeleteVolumeResponse) control.getResponse();
    }

    public void eraseVolume(DIRVOLUMES.EraseVolumeRequest request, RpcControl control) {
        // eraseVolume (id 4) has only this asynchronous form; the caller owns the control and
        // reads the outcome from it.
        channel.send(DIRVOLUMESServiceSkeleton.Declaration.INTERFACE_ID, 4, request, null, control, null, RpcChannel.DEFAULT);
    }

    public void cancelVolumeErasure(DIRVOLUMES.CancelVolumeErasureRequest request, RpcControl control) {
        // Procedure id 5; the blocking overload below delegates here.
        channel.send(DIRVOLUMESServiceSkeleton.Declaration.INTERFACE_ID, 5, request, null, control, null, RpcChannel.DEFAULT);
    }

    /** Sends the request and waits for the response; an error response is thrown as PBRPCException. */
    @SneakyThrows
    public DIRVOLUMES.CancelVolumeErasureResponse cancelVolumeErasure(DIRVOLUMES.CancelVolumeErasureRequest request) {
        // Same pattern as the other blocking methods, with CancelVolumeErasureResponse as both the
        // control's type and the cast target.
        RpcControl control = RpcControl.create(DIRVOLUMES.CancelVolumeErasureResponse.getDefaultInstance());
        cancelVolumeErasure(request, control);
        return (DIRVOLUMES.CancelVolumeErasureResponse) control.getResponse();
    }

    public void getVolumes(DIRVOLUMES.GetVolumesRequest request, RpcControl control) {
        // Procedure id 6; the blocking overload below delegates here.
        channel.send(DIRVOLUMESServiceSkeleton.Declaration.INTERFACE_ID, 6, request, null, control, null, RpcChannel.DEFAULT);
    }

    /** Sends the request and waits for the response; an error response is thrown as PBRPCException. */
    @SneakyThrows
    public DIRVOLUMES.GetVolumesResponse getVolumes(DIRVOLUMES.GetVolumesRequest request) {
        RpcControl control = RpcControl.create(DIRVOLUMES.GetVolumesResponse.getDefaultInstance());
        getVolumes(request, control);
        return (DIRVOLUMES.GetVolumesResponse) control.getResponse();
    }

    public void getVolumeMappingInfos(DIRVOLUMES.GetVolumeMappingInfosRequest request, RpcControl control) {
        // Procedure id 7, sent by both this method and its blocking overload.
        channel.send(DIRVOLUMESServiceSkeleton.Declaration.INTERFACE_ID, 7, request, null, control, null, RpcChannel.DEFAULT);
    }

    /** Sends the request and waits for the response; an error response is thrown as PBRPCException. */
    @SneakyThrows
    public DIRVOLUMES.GetVolumeMappingInfosResponse getVolumeMappingInfos(DIRVOLUMES.GetVolumeMappingInfosRequest request) {
        RpcControl control = RpcControl.create(DIRVOLUMES.GetVolumeMappingInfosResponse.getDefaultInstance());
        getVolumeMappingInfos(request, control);
        return (DIRVOLUMES.GetVolumeMappingInfosResponse) control.getResponse();
    }

    public void getVolumeList(DIRVOLUMES.GetVolumeListRequest request, RpcControl control) {
        // Ids 8, 10 and 11 have no blocking overload; callers must build and read the RpcControl
        // themselves.
        channel.send(DIRVOLUMESServiceSkeleton.Declaration.INTERFACE_ID, 8, request, null, control, null, RpcChannel.DEFAULT);
    }

    public void getVolumeCount(DIRVOLUMES.GetVolumeCountRequest request, RpcControl control) {
        channel.send(DIRVOLUMESServiceSkeleton.Declaration.INTERFACE_ID, 9, request, null, control, null, RpcChannel.DEFAULT);
    }

    /** Sends the request and waits for the response; an error response is thrown as PBRPCException. */
    public DIRVOLUMES.GetVolumeCountResponse getVolumeCount(DIRVOLUMES.GetVolumeCountRequest request) throws PBRPCException {
        // Unlike the other blocking methods, this one declares PBRPCException instead of using
        // @SneakyThrows, so callers must catch or rethrow it at compile time.
        RpcControl control = RpcControl.create(DIRVOLUMES.GetVolumeCountResponse.getDefaultInstance());
        getVolumeCount(request, control);
        return (DIRVOLUMES.GetVolumeCountResponse) control.getResponse();
    }

    public void updateReplicaSet(DIRVOLUMES.UpdateReplicaSetRequest request, RpcControl control) {
        channel.send(DIRVOLUMESServiceSkeleton.Declaration.INTERFACE_ID, 10, request, null, control, null, RpcChannel.DEFAULT);
    }

    public void setPreferredPrimaryReplica(DIRVOLUMES.SetPreferredPrimaryReplicaRequest request, RpcControl control) {
        channel.send(DIRVOLUMESServiceSkeleton.Declaration.INTERFACE_ID, 11, request, null, control, null, RpcChannel.DEFAULT);
    }

    public void resolveVolumeName(DIRVOLUMES.ResolveVolumeNameRequest request, RpcControl control) {
        // Procedure id 12, the last one that has a blocking overload.
        channel.send(DIRVOLUMESServiceSkeleton.Declaration.INTERFACE_ID, 12, request, null, control, null, RpcChannel.DEFAULT);
    }

    /** Sends the request and waits for the response; an error response is thrown as PBRPCException. */
    @SneakyThrows
    public DIRVOLUMES.ResolveVolumeNameResponse resolveVolumeName(DIRVOLUMES.ResolveVolumeNameRequest request) {
        RpcControl control = RpcControl.create(DIRVOLUMES.ResolveVolumeNameResponse.getDefaultInstance());
        resolveVolumeName(request, control);
        return (DIRVOLUMES.ResolveVolumeNameResponse) control.getResponse();
    }

    public void getVolumeTenant(DIRVOLUMES.GetVolumeTenantRequest request, RpcControl control) {
        // From id 13 through 24 only asynchronous forms exist. Each id is one more than the
        // previous method's, in the same order as the skeleton's switch.
        channel.send(DIRVOLUMESServiceSkeleton.Declaration.INTERFACE_ID, 13, request, null, control, null, RpcChannel.DEFAULT);
    }

    public void configureVolume(DIRVOLUMES.ConfigureVolumeRequest request, RpcControl control) {
        channel.send(DIRVOLUMESServiceSkeleton.Declaration.INTERFACE_ID, 14, request, null, control, null, RpcChannel.DEFAULT);
    }

    public void setMirroredVolumeSource(DIRVOLUMES.SetMirroredVolumeSourceRequest request, RpcControl control) {
        channel.send(DIRVOLUMESServiceSkeleton.Declaration.INTERFACE_ID, 15, request, null, control, null, RpcChannel.DEFAULT);
    }

    public void getEffectiveVolumeConfiguration(DIRVOLUMES.GetEffectiveVolumeConfigurationRequest request, RpcControl control) {
        channel.send(DIRVOLUMESServiceSkeleton.Declaration.INTERFACE_ID, 16, request, null, control, null, RpcChannel.DEFAULT);
    }

    public void checkVolumeReplicas(DIRVOLUMES.CheckVolumeReplicasRequest request, RpcControl control) {
        channel.send(DIRVOLUMESServiceSkeleton.Declaration.INTERFACE_ID, 17, request, null, control, null, RpcChannel.DEFAULT);
    }

    public void handleMirroredVolumeDisconnect(DIRVOLUMES.HandleMirroredVolumeDisconnectRequest request, RpcControl control) {
        channel.send(DIRVOLUMESServiceSkeleton.Declaration.INTERFACE_ID, 18, request, null, control, null, RpcChannel.DEFAULT);
    }

    public void statVolume(DIRVOLUMES.StatVolumeRequest request, RpcControl control) {
        channel.send(DIRVOLUMESServiceSkeleton.Declaration.INTERFACE_ID, 19, request, null, control, null, RpcChannel.DEFAULT);
    }

    public void resetTombstones(DIRVOLUMES.ResetTombstonesRequest request, RpcControl control) {
        channel.send(DIRVOLUMESServiceSkeleton.Declaration.INTERFACE_ID, 20, request, null, control, null, RpcChannel.DEFAULT);
    }

    public void updateAsyncReplicationState(DIRVOLUMES.UpdateAsyncReplicationStateRequest request, RpcControl control) {
        channel.send(DIRVOLUMESServiceSkeleton.Declaration.INTERFACE_ID, 21, request, null, control, null, RpcChannel.DEFAULT);
    }

    public void streamVolumeInfo(DIRVOLUMES.StreamVolumeInfoRequest request, RpcControl control) {
        channel.send(DIRVOLUMESServiceSkeleton.Declaration.INTERFACE_ID, 22, request, null, control, null, RpcChannel.DEFAULT);
    }

    public void streamVolumeMappings(DIRVOLUMES.StreamVolumeMappingsRequest request, RpcControl control) {
        channel.send(DIRVOLUMESServiceSkeleton.Declaration.INTERFACE_ID, 23, request, null, control, null, RpcChannel.DEFAULT);
    }

    public void terminateStreamVolumeMappings(DIRVOLUMES.TerminateStreamVolumeMappingsRequest request, RpcControl control) {
        // Id 24 is the highest procedure id. A new procedure would take 25 here and needs matching
        // cases in the skeleton's call(), getProcName and getRequestMessageForProc, or the server
        // rejects it as INVALID_PROC_ID.
        channel.send(DIRVOLUMESServiceSkeleton.Declaration.INTERFACE_ID, 24, request, null, control, null, RpcChannel.DEFAULT);
    }
}
