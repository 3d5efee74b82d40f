/*
 * Sends STORAGESERVICE requests over the RpcChannel given at construction. Each call makes one
 * send, with the interface id taken from the skeleton's Declaration. Every procedure takes the
 * same StorageServiceRequest type, so the procedure id alone decides which server operation runs.
 * The ids used run from 1 to 20, without 11 and 17. Only write has a form that sends data buffers.
 * All forms leave the shard slot null and put RpcChannel.DEFAULT in the last slot, and results
 * come back through the caller's RpcControl.
 */
package com.peldavik.proto;

import com.peldavik.foundation.pbrpc.client.RpcControl;
import com.peldavik.rpc.RpcChannel;

import java.util.List;

/**
 * Client side of the STORAGESERVICE RPC service: each method sends its request through the channel; the
 * response, or the error, reaches the caller through the given RpcControl (created with the default
 * instance of the response type).
 */
public class STORAGESERVICEServiceClient {

    /**
     * The only state the client keeps; fixed at construction and used by every method.
     */
    private final RpcChannel channel;

    /**
     * Stored as given without a null check, so a null channel fails only at the first send.
     */
    public STORAGESERVICEServiceClient(RpcChannel channel) {
        this.channel = channel;
    }

    /**
     * Because every procedure shares one request type, the compiler cannot catch a swapped id;
     * sending read's request under 2 would reach the write operation.
     */
    public void read(STORAGESERVICE.StorageServiceRequest request, RpcControl control) {
        channel.send(STORAGESERVICEServiceSkeleton.Declaration.INTERFACE_ID, 1, request, null, control, null, RpcChannel.DEFAULT);
    }

    /**
     * This form sends no data list; the overload below carries the buffers under the same id 2.
     */
    public void write(STORAGESERVICE.StorageServiceRequest request, RpcControl control) {
        channel.send(STORAGESERVICEServiceSkeleton.Declaration.INTERFACE_ID, 2, request, null, control, null, RpcChannel.DEFAULT);
    }

    /** @param data the buffers sent after the request */
    public void write(STORAGESERVICE.StorageServiceRequest request, RpcControl control, List data) {
        // The raw List goes to the channel unchanged, with no compile-time check of its element
        // type.
        channel.send(STORAGESERVICEServiceSkeleton.Declaration.INTERFACE_ID, 2, request, data, control, null, RpcChannel.DEFAULT);
    }

    public void truncate(STORAGESERVICE.StorageServiceRequest request, RpcControl control) {
        channel.send(STORAGESERVICEServiceSkeleton.Declaration.INTERFACE_ID, 3, request, null, control, null, RpcChannel.DEFAULT);
    }

    public void deleteFile(STORAGESERVICE.StorageServiceRequest request, RpcControl control) {
        channel.send(STORAGESERVICEServiceSkeleton.Declaration.INTERFACE_ID, 4, request, null, control, null, RpcChannel.DEFAULT);
    }

    public void getFileSize(STORAGESERVICE.StorageServiceRequest request, RpcControl control) {
        channel.send(STORAGESERVICEServiceSkeleton.Declaration.INTERFACE_ID, 5, request, null, control, null, RpcChannel.DEFAULT);
    }

    public void setLock(STORAGESERVICE.StorageServiceRequest request, RpcControl control) {
        channel.send(STORAGESERVICEServiceSkeleton.Declaration.INTERFACE_ID, 6, request, null, control, null, RpcChannel.DEFAULT);
    }

    public void checkLock(STORAGESERVICE.StorageServiceRequest request, RpcControl control) {
        channel.send(STORAGESERVICEServiceSkeleton.Declaration.INTERFACE_ID, 7, request, null, control, null, RpcChannel.DEFAULT);
    }

    public void unlock(STORAGESERVICE.StorageServiceRequest request, RpcControl control) {
        channel.send(STORAGESERVICEServiceSkeleton.Declaration.INTERFACE_ID, 8, request, null, control, null, RpcChannel.DEFAULT);
    }

    public void resetFile(STORAGESERVICE.StorageServiceRequest request, RpcControl control) {
        channel.send(STORAGESERVICEServiceSkeleton.Declaration.INTERFACE_ID, 9, request, null, control, null, RpcChannel.DEFAULT);
    }

    public void syncFile(STORAGESERVICE.StorageServiceRequest request, RpcControl control) {
        channel.send(STORAGESERVICEServiceSkeleton.Declaration.INTERFACE_ID, 10, request, null, control, null, RpcChannel.DEFAULT);
    }

    /**
     * Ids jump from 10 to 12; this client sends nothing under 11.
     */
    public void getEcState(STORAGESERVICE.StorageServiceRequest request, RpcControl control) {
        channel.send(STORAGESERVICEServiceSkeleton.Declaration.INTERFACE_ID, 12, request, null, control, null, RpcChannel.DEFAULT);
    }

    public void commitEcState(STORAGESERVICE.StorageServiceRequest request, RpcControl control) {
        channel.send(STORAGESERVICEServiceSkeleton.Declaration.INTERFACE_ID, 13, request, null, control, null, RpcChannel.DEFAULT);
    }

    public void notifyClose(STORAGESERVICE.StorageServiceRequest request, RpcControl control) {
        channel.send(STORAGESERVICEServiceSkeleton.Declaration.INTERFACE_ID, 14, request, null, control, null, RpcChannel.DEFAULT);
    }

    public void inconsistentRead(STORAGESERVICE.StorageServiceRequest request, RpcControl control) {
        channel.send(STORAGESERVICEServiceSkeleton.Declaration.INTERFACE_ID, 15, request, null, control, null, RpcChannel.DEFAULT);
    }

    public void getObjectVersions(STORAGESERVICE.StorageServiceRequest request, RpcControl control) {
        channel.send(STORAGESERVICEServiceSkeleton.Declaration.INTERFACE_ID, 16, request, null, control, null, RpcChannel.DEFAULT);
    }

    /**
     * Ids jump from 16 to 18; this client sends nothing under 17.
     */
    public void resetFileForEcRebuild(STORAGESERVICE.StorageServiceRequest request, RpcControl control) {
        channel.send(STORAGESERVICEServiceSkeleton.Declaration.INTERFACE_ID, 18, request, null, control, null, RpcChannel.DEFAULT);
    }

    public void updateEcObjectCommitId(STORAGESERVICE.StorageServiceRequest request, RpcControl control) {
        channel.send(STORAGESERVICEServiceSkeleton.Declaration.INTERFACE_ID, 19, request, null, control, null, RpcChannel.DEFAULT);
    }

    public void freezeFile(STORAGESERVICE.StorageServiceRequest request, RpcControl control) {
        // Id 20 is the highest this client sends; like every method here, it passes null data and
        // a null shard.
        channel.send(STORAGESERVICEServiceSkeleton.Declaration.INTERFACE_ID, 20, request, null, control, null, RpcChannel.DEFAULT);
    }
}
