/*
 * Reads one batch for a GetFilesOperation: deliver reads from the operation's current cursor,
 * stores the next cursor back into the operation, and reports the items or a failure to the
 * callback.
 */
package com.peldavik.metadata;

import com.peldavik.db.throttling.OverloadedException;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.maintenance.rpc.LocalRequestLimiter;
import com.peldavik.maintenance.rpc.RpcRequest;
import com.peldavik.f.volumeprogress.TrackedOperation;

import java.util.Collections;

/**
 * This Task is a wrapper around the metadata store method
 * {@link MetadataStore#readBatch}
 * 
 */
class GetFilesTask extends RpcRequest {
	final GetFilesOperation operation;
	final int pageIndex;

	GetFilesTask(GetFilesOperation operation, String volumeUuid, int requestId,
		TrackedOperation operationTracker, int pageIndex) {
		super(volumeUuid, requestId, operationTracker);
		this.operation = operation;
		this.pageIndex = pageIndex;
	}

	@Override
	@SuppressWarnings("unchecked")
	public void deliver(Callback callback) {
		try {
			ReadBatch batch = operation.metadataStore.readBatch(
				operation.cursorBytes, operation.cursor, operation.firstPage,
				pageIndex);
			// A next offset of 0 or less becomes -1, the operation's NO_CURSOR; for example 500
			// keeps paging from 500, while 0 ends paging on the next request.
			operation.cursor =
				batch.getNextOffset() > 0 ? batch.getNextOffset() : -1;
			// Cleared only after a successful read, so a read that failed is retried with
			// firstPage still set.
			operation.firstPage = false;
			callback.onSuccess(Collections.unmodifiableList(batch.getItems()));
		} catch (ErrorResponseException e) {
			callback.onFailure(e.getErrorResponse());
		} catch (OverloadedException ex) {
			// An overload becomes the limiter's standard overload response, and the cursor stays
			// where it was.
			callback.onFailure(LocalRequestLimiter.overloadResponse());
		}
	}
}
