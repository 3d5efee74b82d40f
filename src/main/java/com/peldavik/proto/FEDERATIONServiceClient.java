package com.peldavik.proto;

import com.peldavik.foundation.pbrpc.client.RpcControl;
import com.peldavik.rpc.RpcChannel;

import lombok.SneakyThrows;

/**
 * Client side of the FEDERATION RPC service: each method sends its request through the channel; the
 * response, or the error, reaches the caller through the given RpcControl (created with the default
 * instance of the response type).
 */
public class FEDERATIONServiceClient {

    /**
     * All requests go through this one channel; the client keeps no other state.
     */
    private final RpcChannel channel;

    public FEDERATIONServiceClient(RpcChannel channel) {
        this.channel = channel;
    }

    public void addCluster(FEDERATION.AddClusterRequest request, RpcControl control) {
        // Procedure ids 1 to 6 here must match the cases in FEDERATIONServiceSkeleton.call and its
        // Declaration. If one side is renumbered alone, the request runs a different procedure.
        channel.send(FEDERATIONServiceSkeleton.Declaration.INTERFACE_ID, 1, request, null, control, null, RpcChannel.DEFAULT);
    }

    /** Sends the request and waits for the response; an error response is thrown as PBRPCException. */
    @SneakyThrows
    public FEDERATION.AddClusterResponse addCluster(FEDERATION.AddClusterRequest request) {
        // The default instance tells the control which type to parse the response into, which is
        // why the cast below holds.
        RpcControl control = RpcControl.create(FEDERATION.AddClusterResponse.getDefaultInstance());
        addCluster(request, control);
        // getResponse waits for the reply. @SneakyThrows lets its checked exception escape
        // although the signature does not list it.
        return (FEDERATION.AddClusterResponse) control.getResponse();
    }

    public void getClusters(FEDERATION.GetClustersRequest request, RpcControl control) {
        channel.send(FEDERATIONServiceSkeleton.Declaration.INTERFACE_ID, 2, request, null, control, null, RpcChannel.DEFAULT);
    }

    /** Sends the request and waits for the response; an error response is thrown as PBRPCException. */
    @SneakyThrows
    public FEDERATION.GetClustersResponse getClusters(FEDERATION.GetClustersRequest request) {
        RpcControl control = RpcControl.create(FEDERATION.GetClustersResponse.getDefaultInstance());
        getClusters(request, control);
        return (FEDERATION.GetClustersResponse) control.getResponse();
    }

    public void getRegistry(FEDERATION.GetRegistryRequest request, RpcControl control) {
        channel.send(FEDERATIONServiceSkeleton.Declaration.INTERFACE_ID, 3, request, null, control, null, RpcChannel.DEFAULT);
    }

    public void joinFederation(FEDERATION.JoinFederationRequest request, RpcControl control) {
        channel.send(FEDERATIONServiceSkeleton.Declaration.INTERFACE_ID, 4, request, null, control, null, RpcChannel.DEFAULT);
    }

    public void removeCluster(FEDERATION.RemoveClusterRequest request, RpcControl control) {
        channel.send(FEDERATIONServiceSkeleton.Declaration.INTERFACE_ID, 5, request, null, control, null, RpcChannel.DEFAULT);
    }

    public void leaveFederation(FEDERATION.LeaveFederationRequest request, RpcControl control) {
        channel.send(FEDERATIONServiceSkeleton.Declaration.INTERFACE_ID, 6, request, null, control, null, RpcChannel.DEFAULT);
    }
}
