package com.peldavik.proto;

import com.peldavik.foundation.PBRPCException;
import com.peldavik.foundation.pbrpc.client.RpcControl;
import com.peldavik.rpc.RpcChannel;

import lombok.SneakyThrows;

/**
 * Client side of the DIRREGISTRY RPC service: each method sends its request through the channel; the
 * response, or the error, reaches the caller through the given RpcControl (created with the default
 * instance of the response type).
 */
public class DIRREGISTRYServiceClient {

    /**
     * Set once in the constructor and shared by every call this client makes; it is never
     * replaced.
     */
    private final RpcChannel channel;

    public DIRREGISTRYServiceClient(RpcChannel channel) {
        this.channel = channel;
    }

    public void setupService(DIRREGISTRY.SetupServiceRequest request, RpcControl control) {
        // The interface id is read from DIRREGISTRYServiceSkeleton.Declaration, so client and
        // server always agree on it. Procedure ids 1–21 are literals in each method and must match
        // the case numbers in the skeleton's call(), getProcName and getRequestMessageForProc.
        channel.send(DIRREGISTRYServiceSkeleton.Declaration.INTERFACE_ID, 1, request, null, control, null, RpcChannel.DEFAULT);
    }

    /** Sends the request and waits for the response; an error response is thrown as PBRPCException. */
    @SneakyThrows
    public DIRREGISTRY.SetupServiceResponse setupService(DIRREGISTRY.SetupServiceRequest request) {
        // @SneakyThrows lets the checked PBRPCException leave this method without a throws clause.
        // Java rejects a catch of a checked exception that the try body does not declare. A caller
        // of this method must therefore catch Exception or Throwable to handle the error.
        RpcControl control = RpcControl.create(DIRREGISTRY.SetupServiceResponse.getDefaultInstance());
        setupService(request, control);
        // The cast depends on the control having been created with SetupServiceResponse just
        // above. Both names must change together, otherwise the cast fails with
        // ClassCastException.
        return (DIRREGISTRY.SetupServiceResponse) control.getResponse();
    }

    public void registerService(DIRREGISTRY.RegisterServiceRequest request, RpcControl control) {
        channel.send(DIRREGISTRYServiceSkeleton.Declaration.INTERFACE_ID, 2, request, null, control, null, RpcChannel.DEFAULT);
    }

    /** Sends the request and waits for the response; an error response is thrown as PBRPCException. */
    @SneakyThrows
    public DIRREGISTRY.RegisterServiceResponse registerService(DIRREGISTRY.RegisterServiceRequest request) {
        RpcControl control = RpcControl.create(DIRREGISTRY.RegisterServiceResponse.getDefaultInstance());
        registerService(request, control);
        return (DIRREGISTRY.RegisterServiceResponse) control.getResponse();
    }

    public void deleteService(DIRREGISTRY.DeleteServiceRequest request, RpcControl control) {
        channel.send(DIRREGISTRYServiceSkeleton.Declaration.INTERFACE_ID, 3, request, null, control, null, RpcChannel.DEFAULT);
    }

    /** Sends the request and waits for the response; an error response is thrown as PBRPCException. */
    @SneakyThrows
    public DIRREGISTRY.DeleteServiceResponse deleteService(DIRREGISTRY.DeleteServiceRequest request) {
        RpcControl control = RpcControl.create(DIRREGISTRY.DeleteServiceResponse.getDefaultInstance());
        deleteService(request, control);
        return (DIRREGISTRY.DeleteServiceResponse) control.getResponse();
    }

    public void deregisterService(DIRREGISTRY.DeregisterServiceRequest request, RpcControl control) {
        // Ids 4, 5, 7, 13 and 15 through 19 are offered only in this form, which takes a control.
        // Their outcome is read from the control passed in.
        channel.send(DIRREGISTRYServiceSkeleton.Declaration.INTERFACE_ID, 4, request, null, control, null, RpcChannel.DEFAULT);
    }

    public void deregisterLocation(DIRREGISTRY.DeregisterLocationRequest request, RpcControl control) {
        channel.send(DIRREGISTRYServiceSkeleton.Declaration.INTERFACE_ID, 5, request, null, control, null, RpcChannel.DEFAULT);
    }

    public void deregisterAllLocations(DIRREGISTRY.DeregisterAllLocationsRequest request, RpcControl control) {
        channel.send(DIRREGISTRYServiceSkeleton.Declaration.INTERFACE_ID, 6, request, null, control, null, RpcChannel.DEFAULT);
    }

    /** Sends the request and waits for the response; an error response is thrown as PBRPCException. */
    @SneakyThrows
    public DIRREGISTRY.DeregisterAllLocationsResponse deregisterAllLocations(DIRREGISTRY.DeregisterAllLocationsRequest request) {
        // Like the other @SneakyThrows methods here, this one can throw PBRPCException without
        // declaring it.
        RpcControl control = RpcControl.create(DIRREGISTRY.DeregisterAllLocationsResponse.getDefaultInstance());
        deregisterAllLocations(request, control);
        return (DIRREGISTRY.DeregisterAllLocationsResponse) control.getResponse();
    }

    public void registerLocation(DIRREGISTRY.RegisterLocationRequest request, RpcControl control) {
        channel.send(DIRREGISTRYServiceSkeleton.Declaration.INTERFACE_ID, 7, request, null, control, null, RpcChannel.DEFAULT);
    }

    public void getStorageDevices(DIRREGISTRY.GetStorageDevicesRequest request, RpcControl control) {
        // Procedure id 8. The ids keep rising by one in the order the methods appear, ending at
        // 21.
        channel.send(DIRREGISTRYServiceSkeleton.Declaration.INTERFACE_ID, 8, request, null, control, null, RpcChannel.DEFAULT);
    }

    /** Sends the request and waits for the response; an error response is thrown as PBRPCException. */
    @SneakyThrows
    public DIRREGISTRY.GetStorageDevicesResponse getStorageDevices(DIRREGISTRY.GetStorageDevicesRequest request) {
        RpcControl control = RpcControl.create(DIRREGISTRY.GetStorageDevicesResponse.getDefaultInstance());
        getStorageDevices(request, control);
        return (DIRREGISTRY.GetStorageDevicesResponse) control.getResponse();
    }

    public void updateDevice(DIRREGISTRY.UpdateDeviceRequest request, RpcControl control) {
        channel.send(DIRREGISTRYServiceSkeleton.Declaration.INTERFACE_ID, 9, request, null, control, null, RpcChannel.DEFAULT);
    }

    /** Sends the request and waits for the response; an error response is thrown as PBRPCException. */
    @SneakyThrows
    public DIRREGISTRY.UpdateDeviceResponse updateDevice(DIRREGISTRY.UpdateDeviceRequest request) {
        RpcControl control = RpcControl.create(DIRREGISTRY.UpdateDeviceResponse.getDefaultInstance());
        updateDevice(request, control);
        return (DIRREGISTRY.UpdateDeviceResponse) control.getResponse();
    }

    public void getServices(DIRREGISTRY.GetServicesRequest request, RpcControl control) {
        channel.send(DIRREGISTRYServiceSkeleton.Declaration.INTERFACE_ID, 10, request, null, control, null, RpcChannel.DEFAULT);
    }

    /** Sends the request and waits for the response; an error response is thrown as PBRPCException. */
    @SneakyThrows
    public DIRREGISTRY.GetServicesResponse getServices(DIRREGISTRY.GetServicesRequest request) {
        RpcControl control = RpcControl.create(DIRREGISTRY.GetServicesResponse.getDefaultInstance());
        getServices(request, control);
        return (DIRREGISTRY.GetServicesResponse) control.getResponse();
    }

    public void getAuditLog(DIRREGISTRY.GetAuditLogRequest request, RpcControl control) {
        channel.send(DIRREGISTRYServiceSkeleton.Declaration.INTERFACE_ID, 11, request, null, control, null, RpcChannel.DEFAULT);
    }

    /** Sends the request and waits for the response; an error response is thrown as PBRPCException. */
    @SneakyThrows
    public DIRREGISTRY.GetAuditLogResponse getAuditLog(DIRREGISTRY.GetAuditLogRequest request) {
        RpcControl control = RpcControl.create(DIRREGISTRY.GetAuditLogResponse.getDefaultInstance());
        getAuditLog(request, control);
        return (DIRREGISTRY.GetAuditLogResponse) control.getResponse();
    }

    public void getLatestEvent(DIRREGISTRY.GetLatestEventRequest request, RpcControl control) {
        channel.send(DIRREGISTRYServiceSkeleton.Declaration.INTERFACE_ID, 12, request, null, control, null, RpcChannel.DEFAULT);
    }

    /** Sends the request and waits for the response; an error response is thrown as PBRPCException. */
    @SneakyThrows
    public DIRREGISTRY.GetLatestEventResponse getLatestEvent(DIRREGISTRY.GetLatestEventRequest request) {
        RpcControl control = RpcControl.create(DIRREGISTRY.GetLatestEventResponse.getDefaultInstance());
        getLatestEvent(request, control);
        return (DIRREGISTRY.GetLatestEventResponse) control.getResponse();
    }

    public void listDevices(DIRREGISTRY.ListDevicesRequest request, RpcControl control) {
        channel.send(DIRREGISTRYServiceSkeleton.Declaration.INTERFACE_ID, 13, request, null, control, null, RpcChannel.DEFAULT);
    }

    public void getDeviceStats(DIRREGISTRY.GetDeviceStatsRequest request, RpcControl control) {
        channel.send(DIRREGISTRYServiceSkeleton.Declaration.INTERFACE_ID, 14, request, null, control, null, RpcChannel.DEFAULT);
    }

    /** Sends the request and waits for the response; an error response is thrown as PBRPCException. */
    public DIRREGISTRY.GetDeviceStatsResponse getDeviceStats(DIRREGISTRY.GetDeviceStatsRequest request) throws PBRPCException {
        // Unlike the other blocking methods in this class, this one declares PBRPCException, so
        // callers must catch or declare it.
        RpcControl control = RpcControl.create(DIRREGISTRY.GetDeviceStatsResponse.getDefaultInstance());
        getDeviceStats(request, control);
        return (DIRREGISTRY.GetDeviceStatsResponse) control.getResponse();
    }

    public void assignDeviceId(DIRREGISTRY.AssignDeviceIdRequest request, RpcControl control) {
        channel.send(DIRREGISTRYServiceSkeleton.Declaration.INTERFACE_ID, 15, request, null, control, null, RpcChannel.DEFAULT);
    }

    public void resetAuditDatabase(DIRREGISTRY.ResetAuditDatabaseRequest request, RpcControl control) {
        channel.send(DIRREGISTRYServiceSkeleton.Declaration.INTERFACE_ID, 16, request, null, control, null, RpcChannel.DEFAULT);
    }

    public void streamDeviceState(DIRREGISTRY.StreamDeviceStateRequest request, RpcControl control) {
        channel.send(DIRREGISTRYServiceSkeleton.Declaration.INTERFACE_ID, 17, request, null, control, null, RpcChannel.DEFAULT);
    }

    public void streamDevicesForPlacement(DIRREGISTRY.StreamDevicesForPlacementRequest request, RpcControl control) {
        channel.send(DIRREGISTRYServiceSkeleton.Declaration.INTERFACE_ID, 18, request, null, control, null, RpcChannel.DEFAULT);
    }

    public void getDeviceMountStates(DIRREGISTRY.GetDeviceMountStatesRequest request, RpcControl control) {
        channel.send(DIRREGISTRYServiceSkeleton.Declaration.INTERFACE_ID, 19, request, null, control, null, RpcChannel.DEFAULT);
    }

    public void getDeviceTags(DIRREGISTRY.GetDeviceTagsRequest request, RpcControl control) {
        channel.send(DIRREGISTRYServiceSkeleton.Declaration.INTERFACE_ID, 20, request, null, control, null, RpcChannel.DEFAULT);
    }

    /** Sends the request and waits for the response; an error response is thrown as PBRPCException. */
    @SneakyThrows
    public DIRREGISTRY.GetDeviceTagsResponse getDeviceTags(DIRREGISTRY.GetDeviceTagsRequest request) {
        RpcControl control = RpcControl.create(DIRREGISTRY.GetDeviceTagsResponse.getDefaultInstance());
        getDeviceTags(request, control);
        return (DIRREGISTRY.GetDeviceTagsResponse) control.getResponse();
    }

    public void getSharedSecrets(DIRREGISTRY.GetSharedSecretsRequest request, RpcControl control) {
        // Procedure id 21 is the highest id, and the skeleton's call() must keep a matching case
        // for it.
        channel.send(DIRREGISTRYServiceSkeleton.Declaration.INTERFACE_ID, 21, request, null, control, null, RpcChannel.DEFAULT);
    }

    /** Sends the request and waits for the response; an error response is thrown as PBRPCException. */
    @SneakyThrows
    public DIRREGISTRY.GetSharedSecretsResponse getSharedSecrets(DIRREGISTRY.GetSharedSecretsRequest request) {
        // The response type passed to create and the type cast two lines down must be the same.
        RpcControl control = RpcControl.create(DIRREGISTRY.GetSharedSecretsResponse.getDefaultInstance());
        getSharedSecrets(request, control);
        return (DIRREGISTRY.GetSharedSecretsResponse) control.getResponse();
    }
}
