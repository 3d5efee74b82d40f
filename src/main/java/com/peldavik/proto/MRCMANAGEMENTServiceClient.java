/*
 * Sends MRCMANAGEMENT requests over one shared RpcChannel, tagging each call with the interface id
 * from MRCMANAGEMENTServiceSkeleton.Declaration and a fixed procedure number. Every procedure has
 * an asynchronous form, where the caller supplies the RpcControl and reads the outcome from it.
 * Some procedures also have a blocking overload that builds its own control, delegates to the
 * asynchronous form, and then reads the typed response. The channel, set once in the constructor,
 * is the only state and is shared by all calls.
 */
package com.peldavik.proto;

import com.peldavik.foundation.pbrpc.client.RpcControl;
import com.peldavik.rpc.RpcChannel;

import lombok.SneakyThrows;

/**
 * Client side of the MRCMANAGEMENT RPC service: each method sends its request through the channel; the
 * response, or the error, reaches the caller through the given RpcControl (created with the default
 * instance of the response type).
 */
public class MRCMANAGEMENTServiceClient {

    /**
     * The only field; per-call state lives in each RpcControl, so one client instance can serve
     * many calls.
     */
    private final RpcChannel channel;

    /**
     * No null check: a null channel surfaces as a NullPointerException at the first send, not
     * here.
     */
    public MRCMANAGEMENTServiceClient(RpcChannel channel) {
        this.channel = channel;
    }

    public void createVolume(MRCMANAGEMENT.CreateVolumeRequest request, RpcControl control) {
        // Procedure number 1 goes out with the interface id; the two null arguments and
        // RpcChannel.DEFAULT are passed the same way by every method in this class, and the
        // outcome comes back only through control.
        channel.send(MRCMANAGEMENTServiceSkeleton.Declaration.INTERFACE_ID, 1, request, null, control, null, RpcChannel.DEFAULT);
    }

    public void deleteVolume(MRCMANAGEMENT.DeleteVolumeRequest request, RpcControl control) {
        channel.send(MRCMANAGEMENTServiceSkeleton.Declaration.INTERFACE_ID, 2, request, null, control, null, RpcChannel.DEFAULT);
    }

    /** Sends the request and waits for the response; an error response is thrown as PBRPCException. */
    @SneakyThrows
    public MRCMANAGEMENT.DeleteVolumeResponse deleteVolume(MRCMANAGEMENT.DeleteVolumeRequest request) {
        // The default instance fixes the response type on the control, which is what makes the
        // cast in the return statement hold.
        RpcControl control = RpcControl.create(MRCMANAGEMENT.DeleteVolumeResponse.getDefaultInstance());
        // Delegating to the asynchronous overload keeps procedure number 2 in a single place.
        deleteVolume(request, control);
        // getResponse waits for the outcome; @SneakyThrows lets its checked exceptions reach the
        // caller without a throws clause.
        return (MRCMANAGEMENT.DeleteVolumeResponse) control.getResponse();
    }

    public void addReplica(MRCMANAGEMENT.AddReplicaRequest request, RpcControl control) {
        // Procedure numbers are not consecutive: no method in this class sends under 3, 4, 7, 8,
        // 9, 12 to 15, or 22.
        channel.send(MRCMANAGEMENTServiceSkeleton.Declaration.INTERFACE_ID, 5, request, null, control, null, RpcChannel.DEFAULT);
    }

    public void removeReplica(MRCMANAGEMENT.RemoveReplicaRequest request, RpcControl control) {
        channel.send(MRCMANAGEMENTServiceSkeleton.Declaration.INTERFACE_ID, 6, request, null, control, null, RpcChannel.DEFAULT);
    }

    public void getSuitableStorageDevice(MRCMANAGEMENT.GetSuitableStorageDeviceRequest request, RpcControl control) {
        // Asynchronous only; a caller that needs the result builds a control with the response
        // type's default instance, as the blocking overloads do.
        channel.send(MRCMANAGEMENTServiceSkeleton.Declaration.INTERFACE_ID, 10, request, null, control, null, RpcChannel.DEFAULT);
    }

    public void verifyPlacement(MRCMANAGEMENT.VerifyPlacementRequest request, RpcControl control) {
        // Number 11 directly follows getSuitableStorageDevice's 10; changing either number sends
        // the request to a different procedure.
        channel.send(MRCMANAGEMENTServiceSkeleton.Declaration.INTERFACE_ID, 11, request, null, control, null, RpcChannel.DEFAULT);
    }

    public void triggerVolumeCheckpoint(MRCMANAGEMENT.TriggerVolumeCheckpointRequest request, RpcControl control) {
        // Number 16 is shared with the blocking overload below, which calls this method rather
        // than the channel.
        channel.send(MRCMANAGEMENTServiceSkeleton.Declaration.INTERFACE_ID, 16, request, null, control, null, RpcChannel.DEFAULT);
    }

    /** Sends the request and waits for the response; an error response is thrown as PBRPCException. */
    @SneakyThrows
    public MRCMANAGEMENT.TriggerVolumeCheckpointResponse triggerVolumeCheckpoint(MRCMANAGEMENT.TriggerVolumeCheckpointRequest request) {
        // The control is local to this call, so concurrent blocking calls do not share response
        // state.
        RpcControl control = RpcControl.create(MRCMANAGEMENT.TriggerVolumeCheckpointResponse.getDefaultInstance());
        triggerVolumeCheckpoint(request, control);
        // The cast relies on the control having been created with
        // TriggerVolumeCheckpointResponse's default instance two lines up.
        return (MRCMANAGEMENT.TriggerVolumeCheckpointResponse) control.getResponse();
    }

    public void resetAccounting(MRCMANAGEMENT.ResetAccountingRequest request, RpcControl control) {
        // Resetting has no blocking overload here, unlike getAccounting just below.
        channel.send(MRCMANAGEMENTServiceSkeleton.Declaration.INTERFACE_ID, 17, request, null, control, null, RpcChannel.DEFAULT);
    }

    public void getAccounting(MRCMANAGEMENT.GetAccountingRequest request, RpcControl control) {
        // Number 18 is reused by the blocking getAccounting overload through this method.
        channel.send(MRCMANAGEMENTServiceSkeleton.Declaration.INTERFACE_ID, 18, request, null, control, null, RpcChannel.DEFAULT);
    }

    /** Sends the request and waits for the response; an error response is thrown as PBRPCException. */
    @SneakyThrows
    public MRCMANAGEMENT.GetAccountingResponse getAccounting(MRCMANAGEMENT.GetAccountingRequest request) {
        // Same pattern as the other blocking overloads: typed control, then asynchronous send,
        // then wait.
        RpcControl control = RpcControl.create(MRCMANAGEMENT.GetAccountingResponse.getDefaultInstance());
        getAccounting(request, control);
        return (MRCMANAGEMENT.GetAccountingResponse) control.getResponse();
    }

    public void replaceStripes(MRCMANAGEMENT.ReplaceStripesRequest request, RpcControl control) {
        // Asynchronous only; the outcome is read from the caller's control.
        channel.send(MRCMANAGEMENTServiceSkeleton.Declaration.INTERFACE_ID, 19, request, null, control, null, RpcChannel.DEFAULT);
    }

    public void createSnapshot(MRCMANAGEMENT.CreateSnapshotRequest request, RpcControl control) {
        // Number 20 is used both here and by the blocking createSnapshot overload.
        channel.send(MRCMANAGEMENTServiceSkeleton.Declaration.INTERFACE_ID, 20, request, null, control, null, RpcChannel.DEFAULT);
    }

    /** Sends the request and waits for the response; an error response is thrown as PBRPCException. */
    @SneakyThrows
    public MRCMANAGEMENT.CreateSnapshotResponse createSnapshot(MRCMANAGEMENT.CreateSnapshotRequest request) {
        // If the server answers with an error, getResponse throws instead of returning.
        RpcControl control = RpcControl.create(MRCMANAGEMENT.CreateSnapshotResponse.getDefaultInstance());
        createSnapshot(request, control);
        return (MRCMANAGEMENT.CreateSnapshotResponse) control.getResponse();
    }

    public void deleteSnapshot(MRCMANAGEMENT.DeleteSnapshotRequest request, RpcControl control) {
        // Snapshot procedures use 20, 21 and 23; 22 is not sent by this class.
        channel.send(MRCMANAGEMENTServiceSkeleton.Declaration.INTERFACE_ID, 21, request, null, control, null, RpcChannel.DEFAULT);
    }

    public void listSnapshots(MRCMANAGEMENT.ListSnapshotsRequest request, RpcControl control) {
        channel.send(MRCMANAGEMENTServiceSkeleton.Declaration.INTERFACE_ID, 23, request, null, control, null, RpcChannel.DEFAULT);
    }

    /** Sends the request and waits for the response; an error response is thrown as PBRPCException. */
    @SneakyThrows
    public MRCMANAGEMENT.ListSnapshotsResponse listSnapshots(MRCMANAGEMENT.ListSnapshotsRequest request) {
        // The control's response type must match the cast in the return statement; both name
        // ListSnapshotsResponse.
        RpcControl control = RpcControl.create(MRCMANAGEMENT.ListSnapshotsResponse.getDefaultInstance());
        listSnapshots(request, control);
        return (MRCMANAGEMENT.ListSnapshotsResponse) control.getResponse();
    }

    public void getEffectiveVolumeConfiguration(MRCMANAGEMENT.GetEffectiveVolumeConfigurationRequest request, RpcControl control) {
        // Asynchronous only; the caller's control must have been created for the matching response
        // type.
        channel.send(MRCMANAGEMENTServiceSkeleton.Declaration.INTERFACE_ID, 24, request, null, control, null, RpcChannel.DEFAULT);
    }

    public void createMirroredVolume(MRCMANAGEMENT.CreateMirroredVolumeRequest request, RpcControl control) {
        // Numbers 25 to 36 are consecutive from here to the end of the class.
        channel.send(MRCMANAGEMENTServiceSkeleton.Declaration.INTERFACE_ID, 25, request, null, control, null, RpcChannel.DEFAULT);
    }

    public void disconnectMirroredVolume(MRCMANAGEMENT.DisconnectMirroredVolumeRequest request, RpcControl control) {
        channel.send(MRCMANAGEMENTServiceSkeleton.Declaration.INTERFACE_ID, 26, request, null, control, null, RpcChannel.DEFAULT);
    }

    /** Sends the request and waits for the response; an error response is thrown as PBRPCException. */
    @SneakyThrows
    public MRCMANAGEMENT.DisconnectMirroredVolumeResponse disconnectMirroredVolume(MRCMANAGEMENT.DisconnectMirroredVolumeRequest request) {
        // A fresh control per call; it is not returned, so the caller sees only the typed response
        // or an exception.
        RpcControl control = RpcControl.create(MRCMANAGEMENT.DisconnectMirroredVolumeResponse.getDefaultInstance());
        disconnectMirroredVolume(request, control);
        return (MRCMANAGEMENT.DisconnectMirroredVolumeResponse) control.getResponse();
    }

    public void forgetOrphanedFile(MRCMANAGEMENT.ForgetOrphanedFileRequest request, RpcControl control) {
        // No blocking overload; the outcome reaches the caller only through control.
        channel.send(MRCMANAGEMENTServiceSkeleton.Declaration.INTERFACE_ID, 27, request, null, control, null, RpcChannel.DEFAULT);
    }

    public void setVolumeMode(MRCMANAGEMENT.SetVolumeModeRequest request, RpcControl control) {
        channel.send(MRCMANAGEMENTServiceSkeleton.Declaration.INTERFACE_ID, 28, request, null, control, null, RpcChannel.DEFAULT);
    }

    public void getVolumeMode(MRCMANAGEMENT.GetVolumeModeRequest request, RpcControl control) {
        // Setting the mode (28) and reading it (29) are separate procedures, and neither has a
        // blocking form here.
        channel.send(MRCMANAGEMENTServiceSkeleton.Declaration.INTERFACE_ID, 29, request, null, control, null, RpcChannel.DEFAULT);
    }

    public void streamAccounting(MRCMANAGEMENT.StreamAccountingRequest request, RpcControl control) {
        // Sent like every other request: one send on the channel with number 30 and the caller's
        // control.
        channel.send(MRCMANAGEMENTServiceSkeleton.Declaration.INTERFACE_ID, 30, request, null, control, null, RpcChannel.DEFAULT);
    }

    public void getFileMetadataDump(MRCMANAGEMENT.GetFileMetadataDumpRequest request, RpcControl control) {
        // The blocking overload below reuses this method, so number 31 appears only here.
        channel.send(MRCMANAGEMENTServiceSkeleton.Declaration.INTERFACE_ID, 31, request, null, control, null, RpcChannel.DEFAULT);
    }

    /** Sends the request and waits for the response; an error response is thrown as PBRPCException. */
    @SneakyThrows
    public MRCMANAGEMENT.GetFileMetadataDumpResponse getFileMetadataDump(MRCMANAGEMENT.GetFileMetadataDumpRequest request) {
        // The response type fixed here is the one getResponse yields and the return statement
        // casts to.
        RpcControl control = RpcControl.create(MRCMANAGEMENT.GetFileMetadataDumpResponse.getDefaultInstance());
        getFileMetadataDump(request, control);
        return (MRCMANAGEMENT.GetFileMetadataDumpResponse) control.getResponse();
    }

    public void resolveFilePath(MRCMANAGEMENT.ResolveFilePathRequest request, RpcControl control) {
        // Number 32 is shared with the blocking resolveFilePath overload through this method.
        channel.send(MRCMANAGEMENTServiceSkeleton.Declaration.INTERFACE_ID, 32, request, null, control, null, RpcChannel.DEFAULT);
    }

    /** Sends the request and waits for the response; an error response is thrown as PBRPCException. */
    @SneakyThrows
    public MRCMANAGEMENT.ResolveFilePathResponse resolveFilePath(MRCMANAGEMENT.ResolveFilePathRequest request) {
        RpcControl control = RpcControl.create(MRCMANAGEMENT.ResolveFilePathResponse.getDefaultInstance());
        resolveFilePath(request, control);
        // Any exception from getResponse propagates unchanged because of @SneakyThrows.
        return (MRCMANAGEMENT.ResolveFilePathResponse) control.getResponse();
    }

    public void updateSnapshot(MRCMANAGEMENT.UpdateSnapshotRequest request, RpcControl control) {
        // Number 33 directly follows resolveFilePath's 32.
        channel.send(MRCMANAGEMENTServiceSkeleton.Declaration.INTERFACE_ID, 33, request, null, control, null, RpcChannel.DEFAULT);
    }

    public void unregisterVolumeMirror(MRCMANAGEMENT.UnregisterVolumeMirrorRequest request, RpcControl control) {
        // Unregistering (34) has no blocking overload, while updating the registration (35) has
        // one.
        channel.send(MRCMANAGEMENTServiceSkeleton.Declaration.INTERFACE_ID, 34, request, null, control, null, RpcChannel.DEFAULT);
    }

    public void updateVolumeMirrorRegistration(MRCMANAGEMENT.UpdateVolumeMirrorRegistrationRequest request, RpcControl control) {
        channel.send(MRCMANAGEMENTServiceSkeleton.Declaration.INTERFACE_ID, 35, request, null, control, null, RpcChannel.DEFAULT);
    }

    /** Sends the request and waits for the response; an error response is thrown as PBRPCException. */
    @SneakyThrows
    public MRCMANAGEMENT.UpdateVolumeMirrorRegistrationResponse updateVolumeMirrorRegistration(MRCMANAGEMENT.UpdateVolumeMirrorRegistrationRequest request) {
        // Same three steps as every other blocking overload: typed control, asynchronous send,
        // wait and cast.
        RpcControl control = RpcControl.create(MRCMANAGEMENT.UpdateVolumeMirrorRegistrationResponse.getDefaultInstance());
        updateVolumeMirrorRegistration(request, control);
        return (MRCMANAGEMENT.UpdateVolumeMirrorRegistrationResponse) control.getResponse();
    }

    public void listVolumeMirrors(MRCMANAGEMENT.ListVolumeMirrorsRequest request, RpcControl control) {
        // Number 36 is the highest procedure number sent by this class.
        channel.send(MRCMANAGEMENTServiceSkeleton.Declaration.INTERFACE_ID, 36, request, null, control, null, RpcChannel.DEFAULT);
    }

    /** Sends the request and waits for the response; an error response is thrown as PBRPCException. */
    @SneakyThrows
    public MRCMANAGEMENT.ListVolumeMirrorsResponse listVolumeMirrors(MRCMANAGEMENT.ListVolumeMirrorsRequest request) {
        // The control is built for ListVolumeMirrorsResponse, so the cast in the return statement
        // holds.
        RpcControl control = RpcControl.create(MRCMANAGEMENT.ListVolumeMirrorsResponse.getDefaultInstance());
        listVolumeMirrors(request, control);
        return (MRCMANAGEMENT.ListVolumeMirrorsResponse) control.getResponse();
    }
}
