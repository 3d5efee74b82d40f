/*
 * Turns one replica's answer to a read of a broken object into a ChunkBuffer for the callback. The
 * replica list is walked from its head. On any failure, the head is logged as the source that
 * failed, and readBrokenObject is called again with the rest of the list. The object number,
 * version, file and callback stay the same.
 */
package com.peldavik.data;

import com.peldavik.data.buffer.ChunkBuffer;
import com.peldavik.data.capability.ReplicatedFile;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.foundation.pbrpc.client.ResponseCallback;
import com.peldavik.foundation.pbrpc.client.RpcControl;
import com.peldavik.foundation.pbrpc.client.RpcResponse;
import com.peldavik.proto.STORAGESERVICEREPLICATION;

import java.util.List;

/**
 * Answer of one replica to the read of a broken object: its copy goes to the callback; if the
 * replica cannot deliver one, the next replica of the list is asked.
 */
class ResumeTaskVisitor implements ResponseCallback {
    final StorageServiceManagementImpl service;
    final ReplicatedFile openFile;
    final STORAGESERVICEREPLICATION.ReadObjectRequest request;
    final long objectNumber;
    final Callback callback;
    final List replicas;
    final long objectVersion;

    ResumeTaskVisitor(StorageServiceManagementImpl service, ReplicatedFile openFile,
            STORAGESERVICEREPLICATION.ReadObjectRequest request, long objectNumber,
            Callback callback, List replicas, long objectVersion) {
        this.service = service;
        this.openFile = openFile;
        this.request = request;
        this.objectNumber = objectNumber;
        this.callback = callback;
        this.replicas = replicas;
        this.objectVersion = objectVersion;
    }

    @Override
    public void handleResponse(RpcControl control) {
        try {
            RpcResponse response = control.getResponseObject();
            STORAGESERVICEREPLICATION.ReadObjectResponse r =
                    (STORAGESERVICEREPLICATION.ReadObjectResponse) response.getMessage();
            // When the replica sent no erasure-coding commit id, the commit id falls back to
            // ChunkBuffer.NO_COMMIT_ID. The chunk wraps the response's data buffer together with
            // its object version and block metadata.
            callback.onSuccess(new ChunkBuffer(r.getObjectVersion(),
                    r.hasEcObjectCommitId() ? r.getEcObjectCommitId() : ChunkBuffer.NO_COMMIT_ID,
                    r.getBlockMetadataList(), response.getResponseBuffer()));
        } catch (Throwable e) {
            // Any Throwable lands here, whether from the cast of the message or from the callback
            // itself, and each such case moves on to the next replica.
            Logging.logMessage(Logging.LEVEL_WARN, this, "Reading object %d of %s from %s failed: %s",
                    objectNumber, openFile.getFileId(), replicas.get(0), e);
            // subList is a view of the list without its head. For example, when replicas [A, B, C]
            // fail on A, the next read is asked of [B, C].
            service.readBrokenObject(objectNumber, objectVersion,
                    replicas.subList(1, replicas.size()), openFile, callback);
        }
    }
}
