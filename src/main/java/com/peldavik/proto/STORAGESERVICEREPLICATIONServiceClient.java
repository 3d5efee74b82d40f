/*
 * Sends STORAGESERVICEREPLICATION requests over one RpcChannel kept for the life of the client.
 * Every method is a single send, with the interface id taken from the skeleton's Declaration so
 * both sides share the value 22. The variants of a procedure differ only in which send arguments
 * they fill: the plain typed forms pass null for data and shard. The data forms pass a list of
 * buffers, and only for procedures 5 and 14, the two whose server handlers take a payload. The
 * shard forms pass a shard id, the Untyped forms accept any Message, and one readObject form
 * replaces RpcChannel.DEFAULT with a size hint. No method waits or returns a value; results reach
 * the caller through the RpcControl it passes in.
 */
package com.peldavik.proto;

import com.google.protobuf.Message;
import com.peldavik.foundation.pbrpc.client.RpcControl;
import com.peldavik.rpc.RpcChannel;

import java.util.List;

/**
 * Client side of the STORAGESERVICEREPLICATION RPC service: each method sends its request through the channel; the
 * response, or the error, reaches the caller through the given RpcControl (created with the default
 * instance of the response type).
 */
public class STORAGESERVICEREPLICATIONServiceClient {

    /**
     * The only state the client keeps; set once by the constructor and used by every method.
     */
    private final RpcChannel channel;

    /**
     * The channel is stored as given without a null check, so a null channel shows up only at the
     * first send, as a NullPointerException.
     */
    public STORAGESERVICEREPLICATIONServiceClient(RpcChannel channel) {
        this.channel = channel;
    }

    /**
     * The arguments of every send are, in order: interface id, procedure id, request, data
     * buffers, control, shard id, and the last slot, which readObject's size form fills with
     * estimatedResponseSize. Here the procedure id is 1, and the data and shard slots are null.
     */
    public void getReplicaStatus(STORAGESERVICEREPLICATION.ReplicaStatusRequest request, RpcControl control) {
        channel.send(STORAGESERVICEREPLICATIONServiceSkeleton.Declaration.INTERFACE_ID, 1, request, null, control, null, RpcChannel.DEFAULT);
    }

    public void forceBackupReset(STORAGESERVICEREPLICATION.ForceBackupResetRequest request, RpcControl control) {
        channel.send(STORAGESERVICEREPLICATIONServiceSkeleton.Declaration.INTERFACE_ID, 2, request, null, control, null, RpcChannel.DEFAULT);
    }

    /**
     * Puts RpcChannel.DEFAULT in the last slot; the readObject overload at the end of the class
     * passes a caller-chosen size there instead.
     */
    public void readObject(STORAGESERVICEREPLICATION.ReadObjectRequest request, RpcControl control) {
        channel.send(STORAGESERVICEREPLICATIONServiceSkeleton.Declaration.INTERFACE_ID, 3, request, null, control, null, RpcChannel.DEFAULT);
    }

    public void backupTruncateShrink(STORAGESERVICEREPLICATION.BackupTruncateShrinkRequest request, RpcControl control) {
        channel.send(STORAGESERVICEREPLICATIONServiceSkeleton.Declaration.INTERFACE_ID, 4, request, null, control, null, RpcChannel.DEFAULT);
    }

    /**
     * The server's backupWrite receives whatever payload arrives with the request; this form sends
     * no data list, while the next one sends the given list.
     */
    public void backupWrite(STORAGESERVICEREPLICATION.BackupWriteRequest request, RpcControl control) {
        channel.send(STORAGESERVICEREPLICATIONServiceSkeleton.Declaration.INTERFACE_ID, 5, request, null, control, null, RpcChannel.DEFAULT);
    }

    /** @param data the buffers sent after the request */
    public void backupWrite(STORAGESERVICEREPLICATION.BackupWriteRequest request, RpcControl control, List data) {
        // The raw List goes to the channel unchanged, and its element type is not checked at
        // compile time, so the caller must supply buffers of the kind the channel sends.
        channel.send(STORAGESERVICEREPLICATIONServiceSkeleton.Declaration.INTERFACE_ID, 5, request, data, control, null, RpcChannel.DEFAULT);
    }

    /**
     * Procedure ids go from 5 straight to 9, matching the skeleton's switch; a new procedure needs
     * the same id in both files.
     */
    public void setFileLockList(STORAGESERVICEREPLICATION.SetFileLockListRequest request, RpcControl control) {
        channel.send(STORAGESERVICEREPLICATIONServiceSkeleton.Declaration.INTERFACE_ID, 9, request, null, control, null, RpcChannel.DEFAULT);
    }

    public void getTruncateLog(STORAGESERVICEREPLICATION.GetTruncateLogRequest request, RpcControl control) {
        channel.send(STORAGESERVICEREPLICATIONServiceSkeleton.Declaration.INTERFACE_ID, 10, request, null, control, null, RpcChannel.DEFAULT);
    }

    public void initializeBackup(STORAGESERVICEREPLICATION.InitializeBackupRequest request, RpcControl control) {
        channel.send(STORAGESERVICEREPLICATIONServiceSkeleton.Declaration.INTERFACE_ID, 11, request, null, control, null, RpcChannel.DEFAULT);
    }

    public void setTruncateLog(STORAGESERVICEREPLICATION.SetTruncateLogRequest request, RpcControl control) {
        channel.send(STORAGESERVICEREPLICATIONServiceSkeleton.Declaration.INTERFACE_ID, 12, request, null, control, null, RpcChannel.DEFAULT);
    }

    public void backupECCommit(STORAGESERVICEREPLICATION.BackupECCommitRequest request, RpcControl control) {
        channel.send(STORAGESERVICEREPLICATIONServiceSkeleton.Declaration.INTERFACE_ID, 13, request, null, control, null, RpcChannel.DEFAULT);
    }

    /**
     * The method name and the request type differ, but id 14 is what selects the server handler
     * backupInitialFastWrite.
     */
    public void backupInitialFastWrite(STORAGESERVICEREPLICATION.InitialFastWriteRequest request, RpcControl control) {
        channel.send(STORAGESERVICEREPLICATIONServiceSkeleton.Declaration.INTERFACE_ID, 14, request, null, control, null, RpcChannel.DEFAULT);
    }

    /** @param data the buffers sent after the request */
    public void backupInitialFastWrite(STORAGESERVICEREPLICATION.InitialFastWriteRequest request, RpcControl control, List data) {
        channel.send(STORAGESERVICEREPLICATIONServiceSkeleton.Declaration.INTERFACE_ID, 14, request, data, control, null, RpcChannel.DEFAULT);
    }

    public void backupSyncFile(STORAGESERVICEREPLICATION.BackupSyncFileRequest request, RpcControl control) {
        channel.send(STORAGESERVICEREPLICATIONServiceSkeleton.Declaration.INTERFACE_ID, 15, request, null, control, null, RpcChannel.DEFAULT);
    }

    public void getBackupResetState(STORAGESERVICEREPLICATION.BackupResetStateRequest request, RpcControl control) {
        channel.send(STORAGESERVICEREPLICATIONServiceSkeleton.Declaration.INTERFACE_ID, 16, request, null, control, null, RpcChannel.DEFAULT);
    }

    /**
     * Procedure 17 is sent only through this form, with null data and shard slots.
     */
    public void backupUpdateEcObjectCommitId(STORAGESERVICEREPLICATION.BackupUpdateEcObjectCommitIdRequest request, RpcControl control) {
        channel.send(STORAGESERVICEREPLICATIONServiceSkeleton.Declaration.INTERFACE_ID, 17, request, null, control, null, RpcChannel.DEFAULT);
    }

    public void backupFreezeFile(STORAGESERVICEREPLICATION.BackupFreezeFileRequest request, RpcControl control) {
        channel.send(STORAGESERVICEREPLICATIONServiceSkeleton.Declaration.INTERFACE_ID, 18, request, null, control, null, RpcChannel.DEFAULT);
    }

    // The forms below pin the request to a shard of the target (RpcChannel.send's shardId).

    public void getReplicaStatus(STORAGESERVICEREPLICATION.ReplicaStatusRequest request, RpcControl control, Long shardId) {
        // Same id and request as the two-argument form; only the shard slot differs, so passing a
        // null shardId makes this call send exactly what that form sends.
        channel.send(STORAGESERVICEREPLICATIONServiceSkeleton.Declaration.INTERFACE_ID, 1, request, null, control, shardId, RpcChannel.DEFAULT);
    }

    public void getBackupResetState(STORAGESERVICEREPLICATION.BackupResetStateRequest request, RpcControl control, Long shardId) {
        channel.send(STORAGESERVICEREPLICATIONServiceSkeleton.Declaration.INTERFACE_ID, 16, request, null, control, shardId, RpcChannel.DEFAULT);
    }

    public void forceBackupReset(STORAGESERVICEREPLICATION.ForceBackupResetRequest request, RpcControl control, Long shardId) {
        channel.send(STORAGESERVICEREPLICATIONServiceSkeleton.Declaration.INTERFACE_ID, 2, request, null, control, shardId, RpcChannel.DEFAULT);
    }

    public void initializeBackup(STORAGESERVICEREPLICATION.InitializeBackupRequest request, RpcControl control, Long shardId) {
        channel.send(STORAGESERVICEREPLICATIONServiceSkeleton.Declaration.INTERFACE_ID, 11, request, null, control, shardId, RpcChannel.DEFAULT);
    }

    public void getTruncateLog(STORAGESERVICEREPLICATION.GetTruncateLogRequest request, RpcControl control, Long shardId) {
        channel.send(STORAGESERVICEREPLICATIONServiceSkeleton.Declaration.INTERFACE_ID, 10, request, null, control, shardId, RpcChannel.DEFAULT);
    }

    public void backupECCommit(STORAGESERVICEREPLICATION.BackupECCommitRequest request, RpcControl control, Long shardId) {
        channel.send(STORAGESERVICEREPLICATIONServiceSkeleton.Declaration.INTERFACE_ID, 13, request, null, control, shardId, RpcChannel.DEFAULT);
    }

    public void setFileLockList(STORAGESERVICEREPLICATION.SetFileLockListRequest request, RpcControl control, Long shardId) {
        channel.send(STORAGESERVICEREPLICATIONServiceSkeleton.Declaration.INTERFACE_ID, 9, request, null, control, shardId, RpcChannel.DEFAULT);
    }

    public void setTruncateLog(STORAGESERVICEREPLICATION.SetTruncateLogRequest request, RpcControl control, Long shardId) {
        channel.send(STORAGESERVICEREPLICATIONServiceSkeleton.Declaration.INTERFACE_ID, 12, request, null, control, shardId, RpcChannel.DEFAULT);
    }

    public void backupTruncateShrink(STORAGESERVICEREPLICATION.BackupTruncateShrinkRequest request, RpcControl control, Long shardId) {
        channel.send(STORAGESERVICEREPLICATIONServiceSkeleton.Declaration.INTERFACE_ID, 4, request, null, control, shardId, RpcChannel.DEFAULT);
    }

    public void backupSyncFile(STORAGESERVICEREPLICATION.BackupSyncFileRequest request, RpcControl control, Long shardId) {
        channel.send(STORAGESERVICEREPLICATIONServiceSkeleton.Declaration.INTERFACE_ID, 15, request, null, control, shardId, RpcChannel.DEFAULT);
    }

    public void backupFreezeFile(STORAGESERVICEREPLICATION.BackupFreezeFileRequest request, RpcControl control, Long shardId) {
        channel.send(STORAGESERVICEREPLICATIONServiceSkeleton.Declaration.INTERFACE_ID, 18, request, null, control, shardId, RpcChannel.DEFAULT);
    }

    /**
     * Fills both the data and the shard slots; the parameter order, data before shardId, follows
     * the order of send's arguments.
     */
    public void backupInitialFastWrite(STORAGESERVICEREPLICATION.InitialFastWriteRequest request, RpcControl control, List data, Long shardId) {
        channel.send(STORAGESERVICEREPLICATIONServiceSkeleton.Declaration.INTERFACE_ID, 14, request, data, control, shardId, RpcChannel.DEFAULT);
    }

    public void backupWrite(STORAGESERVICEREPLICATION.BackupWriteRequest request, RpcControl control, List data, Long shardId) {
        channel.send(STORAGESERVICEREPLICATIONServiceSkeleton.Declaration.INTERFACE_ID, 5, request, data, control, shardId, RpcChannel.DEFAULT);
    }

    // The Untyped forms send a request message that was built or serialized elsewhere.

    public void getReplicaStatusUntyped(Message request, RpcControl control, Long shardId) {
        // No type check happens here. The server decodes the request as the type its Declaration
        // names for the id, so the message given for id 1 has to be a ReplicaStatusRequest.
        channel.send(STORAGESERVICEREPLICATIONServiceSkeleton.Declaration.INTERFACE_ID, 1, request, null, control, shardId, RpcChannel.DEFAULT);
    }

    public void backupECCommitUntyped(Message request, RpcControl control, Long shardId) {
        // Id 13 is decoded on the server as BackupECCommitRequest, so that is the message type
        // this form has to carry.
        channel.send(STORAGESERVICEREPLICATIONServiceSkeleton.Declaration.INTERFACE_ID, 13, request, null, control, shardId, RpcChannel.DEFAULT);
    }

    public void setFileLockListUntyped(Message request, RpcControl control, Long shardId) {
        channel.send(STORAGESERVICEREPLICATIONServiceSkeleton.Declaration.INTERFACE_ID, 9, request, null, control, shardId, RpcChannel.DEFAULT);
    }

    public void backupSyncFileUntyped(Message request, RpcControl control, Long shardId) {
        channel.send(STORAGESERVICEREPLICATIONServiceSkeleton.Declaration.INTERFACE_ID, 15, request, null, control, shardId, RpcChannel.DEFAULT);
    }

    public void backupFreezeFileUntyped(Message request, RpcControl control, Long shardId) {
        channel.send(STORAGESERVICEREPLICATIONServiceSkeleton.Declaration.INTERFACE_ID, 18, request, null, control, shardId, RpcChannel.DEFAULT);
    }

    /**
     * The data list and shard id behave as in the typed four-argument backupInitialFastWrite; only
     * the static type of the request is looser.
     */
    public void backupInitialFastWriteUntyped(Message request, RpcControl control, List data, Long shardId) {
        channel.send(STORAGESERVICEREPLICATIONServiceSkeleton.Declaration.INTERFACE_ID, 14, request, data, control, shardId, RpcChannel.DEFAULT);
    }

    /**
     * Same send as the typed backupWrite with data and shard, id 5, with the request type left to
     * the caller.
     */
    public void backupWriteUntyped(Message request, RpcControl control, List data, Long shardId) {
        channel.send(STORAGESERVICEREPLICATIONServiceSkeleton.Declaration.INTERFACE_ID, 5, request, data, control, shardId, RpcChannel.DEFAULT);
    }

    /** @param estimatedResponseSize the expected size of the object data in bytes */
    public void readObject(STORAGESERVICEREPLICATION.ReadObjectRequest request, RpcControl control, int estimatedResponseSize) {
        // The size hint takes the place of RpcChannel.DEFAULT, while the data and shard slots stay
        // null.
        channel.send(STORAGESERVICEREPLICATIONServiceSkeleton.Declaration.INTERFACE_ID, 3, request, null, control, null, estimatedResponseSize);
    }
}
