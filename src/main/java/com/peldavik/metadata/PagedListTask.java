/*
 * Reads one page of open-file states for a GetFilesWithErrorsOperation and returns them to a
 * callback as FileIdIndexRecord objects. It reads starting at the owner's cursorBytes and
 * cursorArray. It stores the batch's resume key back into the owner's cursorArray, so the next
 * task continues from there.
 */
package com.peldavik.metadata;

import com.peldavik.database.transaction.RetryableException;
import com.peldavik.f.volumeprogress.TrackedOperation;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.maintenance.rpc.LocalRequestLimiter;
import com.peldavik.maintenance.rpc.RpcRequest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

class PagedListTask extends RpcRequest {
    final GetFilesWithErrorsOperation owner;
    final int pageSize;

    PagedListTask(GetFilesWithErrorsOperation owner,
                  String clientId, int requestId,
                  TrackedOperation operation, int pageSize) {
        super(clientId, requestId, operation);
        this.owner = owner;
        this.pageSize = pageSize;
    }

    @Override
    public void deliver(Callback callback) {
        try {
            ReadBatch batch = owner.metadataStore
                    .readBatch(owner.cursorBytes, owner.cursorArray, pageSize);
            // Pages are expected to arrive with no dropped entries; this is checked only when
            // assertions are enabled.
            assert batch.getDroppedCount() == 0;
            // A null resume key is replaced by EMPTY_BYTES, so the cursor field is never set to
            // null.
            owner.cursorArray = batch.getResumeKey() != null ? batch.getResumeKey()
                    : GetFilesWithErrorsOperation.EMPTY_BYTES;
            List<Object> out = new ArrayList<>();
            // The batch items are treated as OpenFileState objects, and each one is wrapped in its
            // own record.
            for (OpenFileState state: (List<OpenFileState>) batch.getItems()) {
                out.add(new FileIdIndexRecord(state));
            }
            callback.onSuccess(Collections.unmodifiableList(out));
        } catch (ErrorResponseException exc) {
            callback.onFailure(exc.getErrorResponse());
        } catch (RetryableException exc) {
            // A retryable store error becomes an overload response rather than an exception.
            callback.onFailure(LocalRequestLimiter.overloadResponse());
        }
    }
}
