/*
 * Pages through a volume's files that have errors, using a byte-array cursor. Each requestFiles
 * call dispatches a PagedListTask through the executor with the requested batch size. The callback
 * receives null instead, and nothing is dispatched, once cursorArray is the EMPTY_BYTES instance.
 * cursorArray has package access, so it can be advanced from outside this class between calls.
 */
package com.peldavik.metadata;

import com.google.protobuf.ByteString;
import com.peldavik.common.util.OperationLabels;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.maintenance.rpc.FileRequestSink;
import com.peldavik.maintenance.rpc.LocalRequestLimiter;
import com.peldavik.f.volumeprogress.LongRunningOperationTracker;

/**
 * Sends a batch of GET_FILES_WITH_ERRORS requests to the metadata store
 * 
 */
class GetFilesWithErrorsOperation implements FileRequestSink {
	final MetadataStore metadataStore;
	final ByteString cursorBytes;
	private final String volumeUuid;
	private final int requestId;
	private final LocalRequestLimiter executor;
	private final LongRunningOperationTracker rpcContext;
	/**
	 * Null when the constructor got an empty cursor, which is kept apart from the EMPTY_BYTES end
	 * marker.
	 */
	byte[] cursorArray;
	/**
	 * Compared by identity, so only this very array ends paging; another zero-length array would
	 * not.
	 */
	static final byte[] EMPTY_BYTES = new byte[0];
	private static final String GET_FILES_WITH_ERRORS_OPERATION = "GET_FILES_WITH_ERRORS";

	GetFilesWithErrorsOperation(LocalRequestLimiter executor,
		MetadataStore metadataStore, String volumeUuid, int requestId,
							ByteString cursorBytes, ByteString cursor,
		LongRunningOperationTracker rpcContext) {
		this.executor = executor;
		this.metadataStore = metadataStore;
		this.volumeUuid = volumeUuid;
		this.requestId = requestId;
		this.cursorBytes = cursorBytes;
		// An empty ByteString maps to null rather than a zero-length array, so a new operation is
		// not taken as finished.
		this.cursorArray = cursor.isEmpty() ? null : cursor.toByteArray();
		this.rpcContext = rpcContext;
	}

	@Override
	public void requestFiles(int batchSize, final Callback callback) {
		// the EMPTY_BYTES instance itself marks that no batches remain
		if (cursorArray == EMPTY_BYTES) {
			callback.onSuccess(null);
			return;
		}
		executor.dispatch(new PagedListTask(this, volumeUuid,
			requestId,
			rpcContext.startOperation(GET_FILES_WITH_ERRORS_OPERATION,
				cursorBytes.toStringUtf8(),
				OperationLabels.describe(cursorBytes.toStringUtf8())),
			batchSize), callback, true);
	}
}
