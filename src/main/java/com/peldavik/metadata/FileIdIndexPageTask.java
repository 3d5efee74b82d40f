/*
 * Reads one page of a file-id index scan for a FileIdIndexQuery and hands it to a callback.
 * deliver reads from the owner's store starting at the owner's nextOffset. It moves that shared
 * cursor forward before reporting success.
 */
package com.peldavik.metadata;

import com.peldavik.database.transaction.RetryableException;
import com.peldavik.f.volumeprogress.TrackedOperation;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.maintenance.rpc.LocalRequestLimiter;
import com.peldavik.maintenance.rpc.RpcRequest;

import java.util.Collections;

class FileIdIndexPageTask extends RpcRequest {
    final FileIdIndexQuery owner;
    final int pageSize;

    FileIdIndexPageTask(FileIdIndexQuery owner,
                        String clientId, int requestId,
                        TrackedOperation operation, int pageSize) {
        super(clientId, requestId, operation);
        this.owner = owner;
        this.pageSize = pageSize;
    }

    @Override
    public void deliver(Callback callback) {
        try {
            ReadBatch batch = owner.layoutStore.readBatch(
                    owner.fileId, owner.nextOffset, pageSize,
                    owner.filter, owner.layoutRef);
            // A next offset of zero from the batch becomes -1, so the owner's next requestFiles
            // call returns null without dispatching. For example, 0 gives -1 and 120 gives 120.
            owner.nextOffset = batch.getNextOffset() != 0 ? batch.getNextOffset() : -1;
            callback.onSuccess(Collections.unmodifiableList(batch.getItems()));
        } catch (ErrorResponseException exc) {
            callback.onFailure(exc.getErrorResponse());
        } catch (RetryableException exc) {
            // A retryable store error is reported as an overload response rather than thrown.
            callback.onFailure(LocalRequestLimiter.overloadResponse());
        }
    }
}
