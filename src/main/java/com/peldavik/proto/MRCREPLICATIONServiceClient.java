package com.peldavik.proto;

import com.peldavik.foundation.pbrpc.client.RpcControl;
import com.peldavik.rpc.RpcChannel;

import lombok.SneakyThrows;

/**
 * Client side of the MRCREPLICATION RPC service (the procedures the callers use): each method sends
 * its request through the channel; the response, or the error, reaches the caller through the given
 * RpcControl (created with the default instance of the response type).
 */
public class MRCREPLICATIONServiceClient {

    /**
     * The channel is the only state, so one client can send any number of requests.
     */
    private final RpcChannel channel;

    public MRCREPLICATIONServiceClient(RpcChannel channel) {
        this.channel = channel;
    }

    public void addVolumeReplica(MRCREPLICATION.AddVolumeReplicaRequest request, RpcControl control) {
        // The interface id comes from the skeleton's Declaration, so client and server share one
        // constant. Procedure id 1 must match case 1 in the skeleton's call().
        channel.send(MRCREPLICATIONServiceSkeleton.Declaration.INTERFACE_ID, 1, request, null, control, null, RpcChannel.DEFAULT);
    }

    public void removeVolumeReplica(MRCREPLICATION.RemoveVolumeReplicaRequest request, RpcControl control) {
        channel.send(MRCREPLICATIONServiceSkeleton.Declaration.INTERFACE_ID, 2, request, null, control, null, RpcChannel.DEFAULT);
    }

    public void returnLease(MRCREPLICATION.ReturnLeaseRequest request, RpcControl control) {
        // Id 5, not 3: the ids follow the skeleton's switch, where 3 and 4 are other procedures.
        channel.send(MRCREPLICATIONServiceSkeleton.Declaration.INTERFACE_ID, 5, request, null, control, null, RpcChannel.DEFAULT);
    }

    /** Sends the request and waits for the response; an error response is thrown as PBRPCException. */
    @SneakyThrows
    public MRCREPLICATION.ReturnLeaseResponse returnLease(MRCREPLICATION.ReturnLeaseRequest request) {
        // The response type given here is what makes the cast below hold. @SneakyThrows lets the
        // checked error from getResponse() pass undeclared.
        RpcControl control = RpcControl.create(MRCREPLICATION.ReturnLeaseResponse.getDefaultInstance());
        returnLease(request, control);
        return (MRCREPLICATION.ReturnLeaseResponse) control.getResponse();
    }
}
