/*
 * Serves inconsistent reads from the local device. The base checks first accept the request, then
 * this code validates the requested range against the file's object size and, for block-formatted
 * files, its block size. It then hands the read to the local chunk store, whose completion goes to
 * an InconsistentReadCallback. A request is accepted only with a capability, an on-disk format
 * with positive block and object sizes, exactly three replica device ids, a file id and an
 * inconsistent-read part, and no lock or unlock part. Reads use the READ lock mode, allow every
 * access mode, and record latency and size in ReadOperation's metrics.
 */
package com.peldavik.data.replication;

import com.peldavik.authorization.ClientIdentity;
import com.peldavik.data.StorageDevice;
import com.peldavik.data.capability.OpenFileRef;
import com.peldavik.data.filelock.LockMode;
import com.peldavik.data.metadata.BlockMetadataRecord;
import com.peldavik.foundation.buffer.ReusableBuffer;
import com.peldavik.foundation.concurrent.Task;
import com.peldavik.metrics.BucketedTimer;
import com.peldavik.proto.RPC;
import com.peldavik.proto.STORAGESERVICE;
import com.peldavik.rpc.ErrorResponses;
import com.peldavik.rpc.RpcContext;

import java.util.Map;
import java.util.Set;

public class InconsistentReadHandler extends Checks {

    public InconsistentReadHandler(Map volumeAccessSecret) {
        // The in-flight counter is labelled op=inconsistentRead, so these reads are counted apart
        // from other operations.
        super(volumeAccessSecret, true, inFlightOperations.counter("op=inconsistentRead"));
    }

    @Override
    protected boolean isApplicable(STORAGESERVICE.StorageServiceRequest request) {
        // The replica set must hold exactly three device ids; a set of two or four is rejected
        // here.
        return request.hasAccessCapability() && request.hasOnDiskFormat()
                && request.getOnDiskFormat().getBlockSizeBytes() > 0
                && request.getOnDiskFormat().getObjectSizeBytes() > 0 && request.hasReplicaSet()
                && request.getReplicaSet().getDeviceIdCount() == 3 && request.hasStorageFileId()
                && request.hasInconsistentReadRequest() && !request.hasSetLockRequest() && !request.hasUnlockRequest();
    }

    @Override
    protected Set allowedAccessModes(STORAGESERVICE.StorageServiceRequest request) {
        return ALL_ACCESS_MODES;
    }

    @Override
    protected LockMode getLockMode() {
        return LockMode.READ;
    }

    @Override
    protected BucketedTimer createTimer() {
        return ReadOperation.readLatency.startTimer();
    }

    @Override
    protected void execute(ClientIdentity user, STORAGESERVICE.StorageServiceRequest message,
            ReusableBuffer additionalData, RpcContext channel, OpenFileRef file, StorageDevice localOSD,
            BucketedTimer context, Task pendingRequest) {

        STORAGESERVICE.InconsistentReadRequest readRequest = message.getInconsistentReadRequest();
        // The record returned here supplies the object size, block size and format that the checks
        // below compare against.
        BlockMetadataRecord metadata = file.getFile().getLockManager();

        // The range must end inside one object. An offset of 4096 plus 8192 bytes against an
        // 8192-byte object gives 12288 > 8192 and is rejected. A range ending exactly at the
        // object size passes.
        if ((readRequest.getOffsetInObject() + readRequest.getBytesToRead()) > metadata.getObjectSizeBytes()) {
            sendError(channel, ErrorResponses.getErrorResponse(RPC.ErrorType.INVALID_ARGUMENTS,
                    "invalid request range: offset %d b + bytes to read %d b exceeds object size %d b",
                    readRequest.getOffsetInObject(), readRequest.getBytesToRead(), metadata.getObjectSizeBytes()),
                    file, context);
            return;
        }

        // Alignment is enforced only for files with a block format; for other files any range that
        // fits the object passes.
        if (metadata.hasBlockFormat()) {
            // With a block size of 4096, a 6000-byte read leaves 1904 and fails, while 8192 leaves
            // 0 and passes.
            if (readRequest.getBytesToRead() % metadata.getBlockSizeBytes() > 0) {
                sendError(channel,
                        ErrorResponses.getErrorResponse(RPC.ErrorType.INVALID_ARGUMENTS,
                                "unaligned number of bytes: requested %d at block size %d for file with format %s",
                                readRequest.getBytesToRead(), metadata.getBlockSizeBytes(), metadata.getPersistentFormat()),
                        file, context);
                return;
            }

            // With a block size of 4096, an offset of 4096 passes and an offset of 100 fails.
            if (readRequest.getOffsetInObject() % metadata.getBlockSizeBytes() > 0) {
                sendError(channel,
                        ErrorResponses.getErrorResponse(RPC.ErrorType.INVALID_ARGUMENTS,
                                "unaligned offset: requested %d at block size %d for file with format %s",
                                readRequest.getOffsetInObject(), metadata.getBlockSizeBytes(), metadata.getPersistentFormat()),
                        file, context);
                return;
            }
        }

        // The size is recorded only after every check has passed, so rejected requests are not
        // counted.
        ReadOperation.readSize.record(readRequest.getBytesToRead());

        // A missing expected file size is passed as null. Completion is scheduled on the pending
        // task's context, which the callback asserts.
        localOSD.getChunkStore().readWithResponse(file.getFile(), readRequest.getObjectNumber(), readRequest.getOffsetInObject(),
                readRequest.getBytesToRead(), false, readRequest.getReadOnlyObjectVersion(),
                readRequest.getIncludeBlockVersions(), readRequest.hasExpectedFilesize() ? readRequest.getExpectedFilesize() : null,
                message.getAccessCapability().getAccessMode(),
                new InconsistentReadCallback(this, pendingRequest, localOSD, readRequest, channel, file, context),
                pendingRequest.getContext());
    }

}
