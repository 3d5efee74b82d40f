package com.peldavik.proto;

import com.peldavik.foundation.pbrpc.client.RpcControl;
import com.peldavik.rpc.RpcChannel;

import lombok.SneakyThrows;

/**
 * Client side of the HEALTHMANAGER RPC service: each method sends its request through the channel; the
 * response, or the error, reaches the caller through the given RpcControl (created with the default
 * instance of the response type).
 */
public class HEALTHMANAGERServiceClient {

    /**
     * Must equal HEALTHMANAGERServiceSkeleton.Declaration.INTERFACE_ID, which is also 34. The two
     * are separate constants, so changing only one sends every request to another interface.
     */
    public static final int INTERFACE_ID = 34;

    private final RpcChannel channel;

    public HEALTHMANAGERServiceClient(RpcChannel channel) {
        this.channel = channel;
    }

    public void getHealthManagerStatus(HEALTHMANAGER.GetHealthManagerStatusRequest request, RpcControl control) {
        // Procedure ids 1 to 3 here must match the cases in HEALTHMANAGERServiceSkeleton.call and
        // its Declaration.
        channel.send(INTERFACE_ID, 1, request, null, control, null, RpcChannel.DEFAULT);
    }

    /** Sends the request and waits for the response; an error response is thrown as PBRPCException. */
    @SneakyThrows
    public HEALTHMANAGER.GetHealthManagerStatusResponse getHealthManagerStatus(HEALTHMANAGER.GetHealthManagerStatusRequest request) {
        // The default instance fixes the type the response is parsed into, which is why the cast
        // below holds.
        RpcControl control = RpcControl.create(HEALTHMANAGER.GetHealthManagerStatusResponse.getDefaultInstance());
        getHealthManagerStatus(request, control);
        // Waits for the reply. @SneakyThrows rethrows its checked exception without a throws
        // clause.
        return (HEALTHMANAGER.GetHealthManagerStatusResponse) control.getResponse();
    }

    public void setDeviceMountError(HEALTHMANAGER.SetDeviceMountErrorRequest request, RpcControl control) {
        channel.send(INTERFACE_ID, 2, request, null, control, null, RpcChannel.DEFAULT);
    }

    /** Sends the request and waits for the response; an error response is thrown as PBRPCException. */
    @SneakyThrows
    public HEALTHMANAGER.SetDeviceMountErrorResponse setDeviceMountError(HEALTHMANAGER.SetDeviceMountErrorRequest request) {
        RpcControl control = RpcControl.create(HEALTHMANAGER.SetDeviceMountErrorResponse.getDefaultInstance());
        setDeviceMountError(request, control);
        return (HEALTHMANAGER.SetDeviceMountErrorResponse) control.getResponse();
    }

    public void getDeviceGroups(HEALTHMANAGER.GetDeviceGroupsRequest request, RpcControl control) {
        channel.send(INTERFACE_ID, 3, request, null, control, null, RpcChannel.DEFAULT);
    }

    /** Sends the request and waits for the response; an error response is thrown as PBRPCException. */
    @SneakyThrows
    public HEALTHMANAGER.GetDeviceGroupsResponse getDeviceGroups(HEALTHMANAGER.GetDeviceGroupsRequest request) {
        RpcControl control = RpcControl.create(HEALTHMANAGER.GetDeviceGroupsResponse.getDefaultInstance());
        getDeviceGroups(request, control);
        return (HEALTHMANAGER.GetDeviceGroupsResponse) control.getResponse();
    }
}
