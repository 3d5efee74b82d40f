/*
 * Listener for one chunk RPC. It hands the response back to its CheckpointChunkFetcher together
 * with the checkpoint, file and chunk index the request was sent for.
 */
package com.peldavik.replication.state;

import com.peldavik.proto.DBDATAMODEL;
import com.peldavik.checkpoint.BlockCache;
import com.peldavik.foundation.pbrpc.client.ResponseCallback;
import com.peldavik.foundation.pbrpc.client.RpcControl;
import com.peldavik.proto.DBDATAMODEL.CheckpointFileDescriptor;

class ChunkResponseHandler implements ResponseCallback {
    final CheckpointFetch checkpoint;
    final DBDATAMODEL.CheckpointFileDescriptor fileDescriptor;
    final int chunkIndex;
    final CheckpointChunkFetcher owner;

    ChunkResponseHandler(CheckpointChunkFetcher owner, CheckpointFetch checkpoint,
            DBDATAMODEL.CheckpointFileDescriptor fileDescriptor, int chunkIndex) {
        this.owner = owner;
        this.checkpoint = checkpoint;
        this.fileDescriptor = fileDescriptor;
        this.chunkIndex = chunkIndex;
    }

    @Override
    public void handleResponse(RpcControl control) {
        // The chunk size is read from the cache constant when the response arrives, and
        // onChunkFetched uses it to compute the write offset.
        owner.onChunkFetched(checkpoint, fileDescriptor, chunkIndex, BlockCache.CHUNK_SIZE.get(),
                control);
    }

}
