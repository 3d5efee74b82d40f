/*
 * Serves a file-id index scan page by page. It keeps a cursor, nextOffset, across calls to
 * requestFiles. Each call that is not yet exhausted sends one FileIdIndexPageTask through the
 * request limiter, with a newly started tracked operation. That task reads this object's
 * package-visible fields and writes the advanced cursor back before it calls the callback. Once
 * the cursor is -1, later calls report a null result straight away.
 */
package com.peldavik.metadata;

import com.google.protobuf.ByteString;
import com.peldavik.common.ids.VolumeId;
import com.peldavik.f.volumeprogress.LongRunningOperationTracker;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.maintenance.rpc.FileRequestSink;
import com.peldavik.maintenance.rpc.LocalRequestLimiter;
import com.peldavik.metadata.accounting.layout.SegmentLayout;

class FileIdIndexQuery implements FileRequestSink {
    private static final long NO_NEXT_OFFSET = -1;
    private static final String OPERATION_NAME = "GET_FILES_FROM_FILE_ID_INDEX";

    private final LocalRequestLimiter executor;
    final MetadataStore layoutStore;
    private final String clientId;
    private final int requestId;
    final ByteString fileId;
    /**
     * This field is mutable and is written by FileIdIndexPageTask.deliver after each read. The
     * value -1 (NO_NEXT_OFFSET) means no pages remain.
     */
    long nextOffset;
    final RequestHandler filter;
    final SegmentLayout layoutRef;
    private final LongRunningOperationTracker tracker;

    FileIdIndexQuery(LocalRequestLimiter executor, MetadataStore layoutStore,
                     String clientId, int requestId,
                     ByteString fileId, long nextOffset,
                     RequestHandler filter, SegmentLayout layoutRef,
                     LongRunningOperationTracker tracker) {
        this.executor = executor;
        this.layoutStore = layoutStore;
        this.clientId = clientId;
        this.requestId = requestId;
        this.fileId = fileId;
        this.nextOffset = nextOffset;
        this.filter = filter;
        this.layoutRef = layoutRef;
        this.tracker = tracker;
    }

    @Override
    public void requestFiles(int maxItems, Callback callback) {
        if (nextOffset == NO_NEXT_OFFSET) {
            // No more pages: a null result signals the end of the scan
            callback.onSuccess(null);
            return;
        }
        // The dispatch flag is true only when a segment layout reference was supplied.
        boolean bypassLimit = layoutRef != null;
        // The caller's maxItems becomes the page size. Each page starts its own tracked operation,
        // keyed by the file id and labelled with its prefixed string form.
        executor.dispatch(new FileIdIndexPageTask(
                this, clientId, requestId,
                tracker.startOperation(OPERATION_NAME, fileId,
                        VolumeId.toPrefixedString(fileId.toStringUtf8())),
                maxItems),
                callback, bypassLimit);
    }
}
