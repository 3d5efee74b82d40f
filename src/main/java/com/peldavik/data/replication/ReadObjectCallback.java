/*
 * Receives a chunk read for a replicated object and answers the read request. A chunk at or above
 * the requested minimum version is answered with its version, its block metadata, a checksum over
 * that metadata and, if present, a commit id, with the chunk's data attached. An older chunk is
 * released and the request fails with a version mismatch. Read errors are forwarded as they are.
 */
package com.peldavik.data.replication;

import com.peldavik.data.ResponseSink;
import com.peldavik.data.buffer.ChunkBuffer;
import com.peldavik.data.buffer.ChunkChecksums;
import com.peldavik.data.capability.OpenFileRef;
import com.peldavik.data.capability.ReplicatedFile;
import com.peldavik.foundation.concurrent.ExecutionPolicy;
import com.peldavik.foundation.concurrent.Task;
import com.peldavik.metrics.BucketedTimer;
import com.peldavik.proto.RPC;
import com.peldavik.proto.STORAGESERVICE;
import com.peldavik.proto.STORAGESERVICEREPLICATION;
import com.peldavik.rpc.ErrorResponses;
import com.peldavik.rpc.RpcContext;

import java.util.List;

class ReadObjectCallback extends ResponseSink<ChunkBuffer>
{
    final Task context;
    final STORAGESERVICEREPLICATION.ReadObjectRequest request;
    final ReplicatedFile fileInfo;
    final RpcContext rpcContext;
    final OpenFileRef fileHandle;
    final BucketedTimer timer;
    final ReadObjectOperation owner;

    ReadObjectCallback(ReadObjectOperation owner, Task context, STORAGESERVICEREPLICATION.ReadObjectRequest request, ReplicatedFile fileInfo, RpcContext rpcContext, OpenFileRef fileHandle, BucketedTimer timer) {
        this.owner = owner;
        this.context = context;
        this.request = request;
        this.fileInfo = fileInfo;
        this.rpcContext = rpcContext;
        this.fileHandle = fileHandle;
        this.timer = timer;
    }

    @Override
    public void deliver(ChunkBuffer chunkBuffer, ExecutionPolicy policy) {
        // Delivery is expected on the same execution policy as the task that issued the read; this
        // is checked only when assertions are enabled.
        assert context.getContext() == policy;
        // The bound is inclusive: with a minimum of 5, local version 5 is served and version 4
        // fails.
        if (chunkBuffer.getObjectVersion() >= request.getMinimumObjectVersion()) {
            List<STORAGESERVICE.BlockMetadata> blockMetadata = chunkBuffer.getBlockMetadata();
            // The checksum covers the file id and object number as well as the block metadata,
            // using the CRC type from the file's lock manager.
            int crc32 = ChunkChecksums.metadataCrc(
                    fileInfo.getLockManager().getCrcType(),
                    request.getFileIdBytes(),
                    request.getObjectNumber(),
                    blockMetadata
            );
            STORAGESERVICEREPLICATION.ReadObjectResponse.Builder responseBuilder =
                    STORAGESERVICEREPLICATION.ReadObjectResponse.newBuilder().
                            setObjectVersion(chunkBuffer.getObjectVersion()).
                            addAllBlockMetadata(blockMetadata).
                            setMetadataCrc32(crc32);
            if (chunkBuffer.hasCommitId()) {
                responseBuilder.setEcObjectCommitId(chunkBuffer.getObjectCommitId());
            }
            owner.complete(rpcContext, responseBuilder.build(), chunkBuffer.getBuffer(), fileHandle, timer);
        } else {
            // The buffer is not passed on in this branch, so it is freed here before failing.
            chunkBuffer.free();
            String message = String.format("Requested object version not available locally (u:%d v_min:%d v_local:%d)",
                    request.getDeviceId(), request.getMinimumObjectVersion(), chunkBuffer.getObjectVersion());
            owner.fail(rpcContext, ErrorResponses.getErrorResponse(RPC.ErrorType.OBJECT_VERSION_MISMATCH, message), fileHandle, timer);
        }
    }

    @Override
    public void deliverError(RPC.RPCHeader.ErrorResponse errorResponse, ExecutionPolicy policy) {
        owner.fail(rpcContext, errorResponse, fileHandle, timer);
    }
}
