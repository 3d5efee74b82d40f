package com.peldavik.proto;

import com.peldavik.foundation.pbrpc.client.RpcControl;
import com.peldavik.rpc.RpcChannel;

import lombok.SneakyThrows;

/**
 * Client side of the TENANT RPC service: each method sends its request through the channel; the
 * response, or the error, reaches the caller through the given RpcControl (created with the default
 * instance of the response type).
 */
public class TENANTServiceClient {

    /**
     * Must equal TENANTServiceSkeleton.Declaration.INTERFACE_ID (40). It is kept as a separate
     * constant here, so change both together.
     */
    public static final int INTERFACE_ID = 40;

    private final RpcChannel channel;

    public TENANTServiceClient(RpcChannel channel) {
        this.channel = channel;
    }

    public void deleteTenant(TENANT.DeleteTenantRequest request, RpcControl control) {
        // Ids 1 to 5 here must match the cases in TENANTServiceSkeleton.call.
        channel.send(INTERFACE_ID, 1, request, null, control, null, RpcChannel.DEFAULT);
    }

    /** Sends the request and waits for the response; an error response is thrown as PBRPCException. */
    @SneakyThrows
    public TENANT.DeleteTenantResponse deleteTenant(TENANT.DeleteTenantRequest request) {
        // The control is created with the response's default instance so the reply is parsed as
        // that type.
        RpcControl control = RpcControl.create(TENANT.DeleteTenantResponse.getDefaultInstance());
        deleteTenant(request, control);
        // The cast matches the default instance given to create.
        return (TENANT.DeleteTenantResponse) control.getResponse();
    }

    public void getTenants(TENANT.GetTenantsRequest request, RpcControl control) {
        channel.send(INTERFACE_ID, 2, request, null, control, null, RpcChannel.DEFAULT);
    }

    /** Sends the request and waits for the response; an error response is thrown as PBRPCException. */
    @SneakyThrows
    public TENANT.GetTenantsResponse getTenants(TENANT.GetTenantsRequest request) {
        RpcControl control = RpcControl.create(TENANT.GetTenantsResponse.getDefaultInstance());
        getTenants(request, control);
        return (TENANT.GetTenantsResponse) control.getResponse();
    }

    public void resolveTenantName(TENANT.ResolveTenantNameRequest request, RpcControl control) {
        channel.send(INTERFACE_ID, 3, request, null, control, null, RpcChannel.DEFAULT);
    }

    /** Sends the request and waits for the response; an error response is thrown as PBRPCException. */
    @SneakyThrows
    public TENANT.ResolveTenantNameResponse resolveTenantName(TENANT.ResolveTenantNameRequest request) {
        RpcControl control = RpcControl.create(TENANT.ResolveTenantNameResponse.getDefaultInstance());
        resolveTenantName(request, control);
        return (TENANT.ResolveTenantNameResponse) control.getResponse();
    }

    public void setTenant(TENANT.SetTenantRequest request, RpcControl control) {
        channel.send(INTERFACE_ID, 4, request, null, control, null, RpcChannel.DEFAULT);
    }

    /** Sends the request and waits for the response; an error response is thrown as PBRPCException. */
    @SneakyThrows
    public TENANT.SetTenantResponse setTenant(TENANT.SetTenantRequest request) {
        RpcControl control = RpcControl.create(TENANT.SetTenantResponse.getDefaultInstance());
        setTenant(request, control);
        return (TENANT.SetTenantResponse) control.getResponse();
    }

    /**
     * The only procedure without a waiting variant; replies reach the caller only through control.
     */
    public void streamTenantEvents(TENANT.StreamTenantEventsRequest request, RpcControl control) {
        channel.send(INTERFACE_ID, 5, request, null, control, null, RpcChannel.DEFAULT);
    }
}
