package com.peldavik.proto;

import com.peldavik.foundation.pbrpc.client.RpcControl;
import com.peldavik.rpc.RpcChannel;

import lombok.SneakyThrows;

/**
 * Client side of the DIRREPLICATION RPC service: each method sends its request through the channel; the
 * response, or the error, reaches the caller through the given RpcControl (created with the default
 * instance of the response type).
 */
public class DIRREPLICATIONServiceClient {

    /**
     * Every call of this client goes through this one channel; the client holds no other state.
     */
    private final RpcChannel channel;

    public DIRREPLICATIONServiceClient(RpcChannel channel) {
        this.channel = channel;
    }

    public void addDirReplica(DIRREPLICATION.AddDirReplicaRequest request, RpcControl control) {
        // Procedure id 1 has to match case 1 in the skeleton's call() and Declaration, or the
        // server decodes and casts the request as the wrong type.
        channel.send(DIRREPLICATIONServiceSkeleton.Declaration.INTERFACE_ID, 1, request, null, control, null, RpcChannel.DEFAULT);
    }

    /** Sends the request and waits for the response; an error response is thrown as PBRPCException. */
    @SneakyThrows
    public DIRREPLICATION.AddDirReplicaResponse addDirReplica(DIRREPLICATION.AddDirReplicaRequest request) {
        // The default instance tells the control which response type to decode the reply into.
        RpcControl control = RpcControl.create(DIRREPLICATION.AddDirReplicaResponse.getDefaultInstance());
        addDirReplica(request, control);
        // The cast holds because the control was created with this response type's default
        // instance.
        return (DIRREPLICATION.AddDirReplicaResponse) control.getResponse();
    }

    public void removeDirReplica(DIRREPLICATION.RemoveDirReplicaRequest request, RpcControl control) {
        // Procedure id 2 has to stay equal to the skeleton's case 2, which dispatches to
        // removeDirReplica.
        channel.send(DIRREPLICATIONServiceSkeleton.Declaration.INTERFACE_ID, 2, request, null, control, null, RpcChannel.DEFAULT);
    }

    /** Sends the request and waits for the response; an error response is thrown as PBRPCException. */
    @SneakyThrows
    public DIRREPLICATION.AddDirReplicaResponse removeDirReplica(DIRREPLICATION.RemoveDirReplicaRequest request) {
        RpcControl control = RpcControl.create(DIRREPLICATION.AddDirReplicaResponse.getDefaultInstance());
        removeDirReplica(request, control);
        return (DIRREPLICATION.AddDirReplicaResponse) control.getResponse();
    }

    public void listDirReplicas(DIRREPLICATION.ListDirReplicasRequest request, RpcControl control) {
        channel.send(DIRREPLICATIONServiceSkeleton.Declaration.INTERFACE_ID, 3, request, null, control, null, RpcChannel.DEFAULT);
    }

    /** Sends the request and waits for the response; an error response is thrown as PBRPCException. */
    @SneakyThrows
    public DIRREPLICATION.ListDirReplicasResponse listDirReplicas(DIRREPLICATION.ListDirReplicasRequest request) {
        RpcControl control = RpcControl.create(DIRREPLICATION.ListDirReplicasResponse.getDefaultInstance());
        listDirReplicas(request, control);
        return (DIRREPLICATION.ListDirReplicasResponse) control.getResponse();
    }
}
