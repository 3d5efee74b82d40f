/*
 * Sends a key, an inode id, an error code and a message to the store's setFileError in one call
 * and hands the store's return value to onSuccess. The constructor takes errorCode before message,
 * matching the order of the store call rather than the order of the field declarations. Failures
 * map as elsewhere: an ErrorResponseException gives its own error response, and a
 * RetryableException gives the limiter's overload response.
 */
package com.peldavik.metadata;

import com.google.protobuf.ByteString;
import com.peldavik.database.transaction.RetryableException;
import com.peldavik.f.volumeprogress.TrackedOperation;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.maintenance.rpc.LocalRequestLimiter;
import com.peldavik.maintenance.rpc.RpcRequest;
import com.peldavik.proto.MRCDATAMODEL;

class SetFileErrorRequest extends RpcRequest {

    final MetadataRequests service;
    final ByteString key;
    final long inodeId;
    final String message;
    final MRCDATAMODEL.FileErrorDetails.ErrorCode errorCode;

    SetFileErrorRequest(MetadataRequests service, String clientId,
            int timeoutMs, TrackedOperation rpc,
            ByteString key, long inodeId,
            MRCDATAMODEL.FileErrorDetails.ErrorCode errorCode,
            String message) {
        super(clientId, timeoutMs, rpc);
        this.service = service;
        this.key = key;
        this.inodeId = inodeId;
        this.errorCode = errorCode;
        this.message = message;
    }

    @Override
    public void deliver(Callback callback) {
        try {
            callback.onSuccess(service.store.setFileError(key, inodeId, errorCode,
                    message));
        } catch (ErrorResponseException ex) {
            callback.onFailure(ex.getErrorResponse());
        } catch (RetryableException e) {
            callback.onFailure(LocalRequestLimiter.overloadResponse());
        }
    }
}
