/*
 * Acts as a paged file source. Each requestFiles call starts a tracked GET_FILES operation for the
 * prefix and submits a ListOperationTask built from this object to the local request limiter,
 * which completes the callback. The cursor, hasMore and lastRevision fields are non-final and
 * package-visible, and this class never writes them after construction, so any later values come
 * from other code in the package. When the cursor is null, requestFiles answers null and submits
 * nothing.
 */
package com.peldavik.metadata;

import com.google.protobuf.ByteString;
import com.peldavik.common.ids.VolumeId;
import com.peldavik.f.volumeprogress.LongRunningOperationTracker;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.maintenance.rpc.FileRequestSink;
import com.peldavik.maintenance.rpc.LocalRequestLimiter;

public class FileListingRequest implements FileRequestSink {
    private static final String FILES_OP_NAME = "GET_FILES";
    final MetadataStore handler;
    private final LocalRequestLimiter client;
    private final String target;
    private final int maxCount;
    private final LongRunningOperationTracker rpc;
    final ByteString prefix;
    byte[] cursor;
    final boolean reverse;
    boolean hasMore;
    long lastRevision;
    private static final byte[] EMPTY_BYTES = new byte[0];

    FileListingRequest(LocalRequestLimiter client, MetadataStore handler,
            String target, int maxCount, ByteString prefix, byte[] cursor,
            boolean reverse,
            LongRunningOperationTracker rpc) {
        this.client = client;
        this.handler = handler;
        this.target = target;
        this.maxCount = maxCount;
        this.prefix = prefix;
        // A null start cursor is stored as an empty array, so a null argument is not read as the
        // end-of-listing signal checked in requestFiles.
        this.cursor = (cursor == null) ? EMPTY_BYTES : cursor;
        this.rpc = rpc;
        this.reverse = reverse;
        this.hasMore = true;
    }

    @Override
    public void requestFiles(int maxRecords, Callback callback) {
        if (cursor == null) {
            callback.onSuccess(null);
            return;
        }
        ListOperationTask task = new ListOperationTask(this,
                target, maxCount, rpc.startOperation(
                        FILES_OP_NAME,
                        prefix, VolumeId.toPrefixedString(prefix.toStringUtf8())), maxRecords);
        client.submit(task, callback);
    }

    @Override
    public long getMinimumDelay() {
        // Returns lastRevision as it stands, which is 0 until other code assigns it.
        return lastRevision;
    }
}
