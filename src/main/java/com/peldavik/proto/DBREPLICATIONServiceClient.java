package com.peldavik.proto;

import com.peldavik.foundation.pbrpc.client.RpcControl;
import com.peldavik.rpc.RpcChannel;

import java.util.List;

/**
 * Client side of the DBREPLICATION RPC service: each method sends its request through the channel; the
 * response, or the error, reaches the caller through the given RpcControl (created with the default
 * instance of the response type).
 */
public class DBREPLICATIONServiceClient {

    private final RpcChannel channel;

    public DBREPLICATIONServiceClient(RpcChannel channel) {
        this.channel = channel;
    }

    /**
     * Sent with the target device id as shard id: on a FIFO channel it gets a connection of its
     * own, and the receiving service queues it on the database's execution queue in arrival order.
     */
    public void replicate(DBREPLICATION.ReplicateRequest request, RpcControl control) {
        // This needs a non-null request, since the shard id is read from it. The procedure id is
        // 2, not 1, because ids follow the skeleton's Declaration, not the order of methods here.
        channel.send(DBREPLICATIONServiceSkeleton.Declaration.INTERFACE_ID, 2, request, null, control, request.getTargetDeviceId(), RpcChannel.DEFAULT);
    }

    /** @param data the buffers sent after the request */
    public void replicate(DBREPLICATION.ReplicateRequest request, RpcControl control, List data) {
        // Same procedure id and shard id as the form without data. Both forms for one target
        // device therefore go to the same connection.
        channel.send(DBREPLICATIONServiceSkeleton.Declaration.INTERFACE_ID, 2, request, data, control, request.getTargetDeviceId(), RpcChannel.DEFAULT);
    }

    public void getLogSequenceNumber(DBREPLICATION.GetLogSequenceNumberRequest request, RpcControl control) {
        // These calls pass a null shard id, so unlike replicate they are not tied to a target
        // device's connection.
        channel.send(DBREPLICATIONServiceSkeleton.Declaration.INTERFACE_ID, 1, request, null, control, null, RpcChannel.DEFAULT);
    }

    public void getState(DBREPLICATION.GetStateRequest request, RpcControl control) {
        channel.send(DBREPLICATIONServiceSkeleton.Declaration.INTERFACE_ID, 3, request, null, control, null, RpcChannel.DEFAULT);
    }

    public void getChunk(DBREPLICATION.GetChunkRequest request, RpcControl control) {
        channel.send(DBREPLICATIONServiceSkeleton.Declaration.INTERFACE_ID, 4, request, null, control, null, RpcChannel.DEFAULT);
    }

    public void sendReplicaSet(DBREPLICATION.SendReplicaSetRequest request, RpcControl control) {
        channel.send(DBREPLICATIONServiceSkeleton.Declaration.INTERFACE_ID, 5, request, null, control, null, RpcChannel.DEFAULT);
    }

    public void streamDatabaseChanges(DBREPLICATION.StreamDatabaseChangesRequest request, RpcControl control) {
        channel.send(DBREPLICATIONServiceSkeleton.Declaration.INTERFACE_ID, 6, request, null, control, null, RpcChannel.DEFAULT);
    }

    public void verifyCheckpointChecksum(DBREPLICATION.VerifyCheckpointChecksumRequest request, RpcControl control) {
        channel.send(DBREPLICATIONServiceSkeleton.Declaration.INTERFACE_ID, 7, request, null, control, null, RpcChannel.DEFAULT);
    }

    public void closeDatabaseStream(DBREPLICATION.CloseDatabaseStreamRequest request, RpcControl control) {
        channel.send(DBREPLICATIONServiceSkeleton.Declaration.INTERFACE_ID, 8, request, null, control, null, RpcChannel.DEFAULT);
    }
}
