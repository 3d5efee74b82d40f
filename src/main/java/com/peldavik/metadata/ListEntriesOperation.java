/*
 * Fetches one page of an entry listing whose cursor lives in the owning LayoutRequest, so repeated
 * deliveries against the same owner walk through the listing in turn. deliver passes the owner's
 * filters and cursor to the store, then advances the cursor and dropped count. It keeps only
 * entries whose condition is among the owner's wanted conditions, wrapping each as a
 * FileIdIndexRecord in a read-only list. Errors go to onFailure; retryable failures become the
 * overload response.
 */
package com.peldavik.metadata;

import com.peldavik.database.transaction.RetryableException;
import com.peldavik.maintenance.rpc.LocalRequestLimiter;
import com.peldavik.maintenance.rpc.RpcRequest;
import com.peldavik.f.volumeprogress.TrackedOperation;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.concurrent.Callback;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

class ListEntriesOperation extends RpcRequest {

    final LayoutRequest owner;
    final int limit;

    ListEntriesOperation(LayoutRequest owner, String methodName, int requestId,
            TrackedOperation operation, int limit) {
        super(methodName, requestId, operation);
        this.owner = owner;
        this.limit = limit;
    }

    @Override
    public void deliver(Callback callback) {
        try {
            ReadBatch batch = owner.store.listEntries(owner.volumeId,
                    owner.startKey, owner.nextOffset, owner.firstBatch,
                    limit, owner.includeFiles,
                    owner.includeDirectories, owner.minSize,
                    owner.maxSize, owner.recursive,
                    owner.includeHidden, owner.context);
            // Any non-positive next offset is normalised to -1, e.g. 0 becomes -1 while 500 stays
            // 500.
            owner.nextOffset = batch.getNextOffset() > 0 ? batch.getNextOffset() : -1;
            owner.droppedCount += batch.getDroppedCount();
            // Cleared only after a successful store call; a failed first call leaves it true.
            owner.firstBatch = false;
            List<FileIdIndexRecord> res = new ArrayList<>();
            for (OpenFileState node : (List<OpenFileState>) batch.getItems()) {
                // Filtering happens after the store returns, so a page may hold fewer records than
                // limit, even none, and the entries filtered out here are not added to
                // droppedCount.
                if (owner.conditions.contains(node.getCondition())) {
                    res.add(new FileIdIndexRecord(node));
                }
            }
            callback.onSuccess(Collections.unmodifiableList(res));
        } catch (ErrorResponseException ex) {
            callback.onFailure(ex.getErrorResponse());
        } catch (RetryableException ex) {
            callback.onFailure(LocalRequestLimiter.overloadResponse());
        }
    }
}
