/*
 * Request built by MetadataRequests.updateFileStub that writes a remote file stub for one file in
 * the owner's MetadataStore. returnStub carries that method's returnInodeVersion flag and picks
 * which store call runs.
 */
package com.peldavik.metadata;

import com.peldavik.proto.MRCDATAMODEL;
import com.google.protobuf.ByteString;
import com.peldavik.database.transaction.RetryableException;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.copyfiles.FileInfo;
import com.peldavik.maintenance.rpc.LocalRequestLimiter;
import com.peldavik.maintenance.rpc.RpcRequest;
import com.peldavik.f.volumeprogress.TrackedOperation;
import com.peldavik.proto.MRCDATAMODEL.RemoteFileStub;

class UpdateFileStubTask extends RpcRequest {
        final boolean returnStub;
        final ByteString key;
        final FileInfo info;
        final MRCDATAMODEL.RemoteFileStub stub;
        final MetadataRequests owner;

        UpdateFileStubTask(MetadataRequests owner, String requester, int taskPriority,
                           TrackedOperation operation, boolean returnStub, ByteString key, FileInfo info,
                           MRCDATAMODEL.RemoteFileStub stub) {
            super(requester, taskPriority, operation);
            this.owner = owner;
            this.returnStub = returnStub;
            this.key = key;
            this.info = info;
            this.stub = stub;
        }

        @Override
        public void deliver(Callback callback) {
            try {
                // With the flag set, updateFileStub takes the whole FileInfo and its return value
                // goes to the callback. Otherwise setFileStub takes only the file id and the
                // callback gets null. Both calls are synchronous, so success is reported only
                // after the write returns.
                if (returnStub) {
                    callback.onSuccess(owner.store.updateFileStub(key, info, stub));
                } else {
                    owner.store.setFileStub(key, info.getFileId(), stub);
                    callback.onSuccess(null);
                }
            } catch (ErrorResponseException e) {
                callback.onFailure(e.getErrorResponse());
            } catch (RetryableException e) {
                callback.onFailure(LocalRequestLimiter.overloadResponse());
            }
        }
}
