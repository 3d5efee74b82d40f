/*
 * A queued RPC request that has the store forget an orphaned remote file stub, given by file id,
 * offset and the RemoteFileStub message. deliver passes its callback to
 * store.forgetOrphanedFileStub and leaves both success and store errors to that call.
 */
package com.peldavik.metadata;

import com.peldavik.proto.MRCDATAMODEL;
import com.google.protobuf.ByteString;
import com.peldavik.database.transaction.RetryableException;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.maintenance.rpc.LocalRequestLimiter;
import com.peldavik.maintenance.rpc.RpcRequest;
import com.peldavik.f.volumeprogress.TrackedOperation;
import com.peldavik.proto.MRCDATAMODEL.RemoteFileStub;

class OpenRemoteFileCall extends RpcRequest {

    final ByteString fileId;
    final long offset;
    /**
     * The stub message is passed to the store unchanged.
     */
    final MRCDATAMODEL.RemoteFileStub remoteFile;
    final MetadataRequests service;

    OpenRemoteFileCall(MetadataRequests service, String name, int priority,
            TrackedOperation trackedOperation, ByteString fileId, long offset,
            MRCDATAMODEL.RemoteFileStub remoteFile) {
        super(name, priority, trackedOperation);
        this.service = service;
        this.fileId = fileId;
        this.offset = offset;
        this.remoteFile = remoteFile;
    }

    @Override
    public void deliver(Callback delegateCallback) {
        try {
            service.store.forgetOrphanedFileStub(fileId, offset, remoteFile,
                    delegateCallback);
        } catch (RetryableException exception) {
            // A RetryableException thrown synchronously is reported as the limiter's overload
            // response instead of the database exception itself.
            delegateCallback.onFailure(LocalRequestLimiter.overloadResponse());
        }
    }

}
