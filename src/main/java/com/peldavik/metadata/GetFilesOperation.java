/*
 * Pages through a volume's files. Each requestFiles call dispatches one GetFilesTask through the
 * limiter, and that task reads a batch and writes the next cursor and firstPage back into this
 * object. Because of this, each call starts where the previous successful read stopped. Once
 * cursor equals NO_CURSOR, the callback receives null instead of a batch, which marks the end.
 */
package com.peldavik.metadata;

import com.google.protobuf.ByteString;
import com.peldavik.common.util.OperationLabels;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.maintenance.rpc.FileRequestSink;
import com.peldavik.maintenance.rpc.LocalRequestLimiter;
import com.peldavik.f.volumeprogress.LongRunningOperationTracker;

/**
 * Sends a batch of GET_FILES requests to the metadata store
 * 
 */
class GetFilesOperation implements FileRequestSink {
	final MetadataStore metadataStore;
	private final LocalRequestLimiter limiter;
	final ByteString cursorBytes;
	private final String volumeUuid;
	private final int requestId;
	private final LongRunningOperationTracker rpcContext;
	/**
	 * Set to NO_CURSOR by GetFilesTask when the store returns a next offset that is not positive.
	 */
	long cursor;
	boolean firstPage;
	private static final long NO_CURSOR = -1;
	private static final String GET_FILES_OPERATION = "GET_FILES";

	GetFilesOperation(LocalRequestLimiter limiter, MetadataStore metadataStore,
		String volumeUuid, int requestId, ByteString cursorBytes, long cursor,
		LongRunningOperationTracker rpcContext) {
		this.limiter = limiter;
		this.metadataStore = metadataStore;
		this.volumeUuid = volumeUuid;
		this.requestId = requestId;
		this.cursorBytes = cursorBytes;
		this.rpcContext = rpcContext;
		this.cursor = cursor;
		this.firstPage = true;
	}

	@Override
	public void requestFiles(int batchSize, Callback callback) {
		if (cursor == NO_CURSOR) {
			callback.onSuccess(null);
			return;
		}
		// batchSize goes into the task's pageIndex field, which readBatch receives as its last
		// argument.
		limiter.dispatch(new GetFilesTask(
			this, volumeUuid, requestId,
			rpcContext.startOperation(GET_FILES_OPERATION, cursorBytes,
				OperationLabels.describe(cursorBytes.toStringUtf8())),
			batchSize), callback, false);
	}
}
