package com.peldavik.metadata;

import com.google.protobuf.ByteString;
import com.peldavik.common.ids.VolumeId;
import com.peldavik.database.transaction.RetryableException;
import com.peldavik.f.volumeprogress.LongRunningOperationTracker;
import com.peldavik.f.volumeprogress.TrackedOperation;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.maintenance.rpc.FileRequestSink;
import com.peldavik.maintenance.rpc.LocalRequestLimiter;
import com.peldavik.maintenance.rpc.RpcRequest;
import com.peldavik.proto.GLOBALCONFIGURATION;
import com.peldavik.proto.MRCMANAGEMENT;

import java.util.Collections;
import java.util.Set;

/**
 * Pages through a volume's files in file id order with their layouts, for the catch-up, scrub,
 * check and placement tasks. The file id to resume from moves forward after each page; the files
 * the store filters out are counted and reported through getMinimumDelay (the progress recorders
 * read the filtered-out count there).
 */
class LayoutRequest implements FileRequestSink {
    private static final long NO_NEXT_FILE = -1;
    private static final String OPERATION_NAME = "GET_FILES_WITH_LAYOUT";

    private final LocalRequestLimiter dispatcher;
    final MetadataStore store;
    private final String requester;
    private final int priority;
    final ByteString volumeId;
    final Set devices;
    long nextFileId;
    final boolean failureDomainRequest;
    final boolean secondFlag;
    final boolean tieringOnly;
    final boolean onlyMarkedAsCatchUpRequired;
    final long downtimeBeginTimestampMs;
    final long createdBeforeMs;
    final GLOBALCONFIGURATION.FailureDomainType failureDomainType;
    private final LongRunningOperationTracker tracker;
    final Set<MRCMANAGEMENT.Condition> conditions;
    private volatile long filteredFileCount;

    LayoutRequest(LocalRequestLimiter dispatcher, MetadataStore store, String requester, int priority,
                  ByteString volumeId, Set devices, long startFileId, boolean failureDomainRequest,
                  boolean secondFlag, boolean tieringOnly, boolean onlyMarkedAsCatchUpRequired,
                  long downtimeBeginTimestampMs, long createdBeforeMs,
                  GLOBALCONFIGURATION.FailureDomainType failureDomainType,
                  LongRunningOperationTracker tracker, Set<MRCMANAGEMENT.Condition> conditions) {
        this.dispatcher = dispatcher;
        this.store = store;
        this.requester = requester;
        this.priority = priority;
        this.volumeId = volumeId;
        this.devices = devices;
        this.nextFileId = startFileId;
        this.failureDomainRequest = failureDomainRequest;
        this.secondFlag = secondFlag;
        this.tieringOnly = tieringOnly;
        this.onlyMarkedAsCatchUpRequired = onlyMarkedAsCatchUpRequired;
        this.downtimeBeginTimestampMs = downtimeBeginTimestampMs;
        this.createdBeforeMs = createdBeforeMs;
        this.failureDomainType = failureDomainType;
        this.tracker = tracker;
        this.conditions = conditions;
    }

    @Override
    public void requestFiles(int limit, Callback callback) {
        if (nextFileId == NO_NEXT_FILE) {
            // No more pages: a null result signals the end of the scan
            callback.onSuccess(null);
            return;
        }
        dispatcher.dispatch(new LayoutPageTask(this, requester, priority,
                tracker.startOperation(OPERATION_NAME, nextFileId,
                        VolumeId.toPrefixedString(volumeId.toStringUtf8())),
                limit), callback, false);
    }

    /** The number of files the store has filtered out so far. */
    @Override
    public long getMinimumDelay() {
        return filteredFileCount;
    }

    /** Reads one page and moves the owning request's next file id forward. */
    static class LayoutPageTask extends RpcRequest {
        final LayoutRequest owner;
        final int pageSize;

        LayoutPageTask(LayoutRequest owner, String requester, int priority, TrackedOperation operation,
                       int pageSize) {
            super(requester, priority, operation);
            this.owner = owner;
            this.pageSize = pageSize;
        }

        @Override
        public void deliver(Callback callback) {
            try {
                ReadBatch batch = owner.store.readLayouts(owner.volumeId, owner.devices, owner.nextFileId,
                        owner.failureDomainRequest, owner.secondFlag, owner.tieringOnly,
                        owner.onlyMarkedAsCatchUpRequired, owner.downtimeBeginTimestampMs,
                        owner.createdBeforeMs, owner.failureDomainType, owner.conditions, pageSize);
                owner.filteredFileCount += batch.getDroppedCount();
                // A next offset of 0 means no further pages
                owner.nextFileId = batch.getNextOffset() != 0 ? batch.getNextOffset() : NO_NEXT_FILE;
                callback.onSuccess(Collections.unmodifiableList(batch.getItems()));
            } catch (ErrorResponseException exc) {
                callback.onFailure(exc.getErrorResponse());
            } catch (RetryableException exc) {
                callback.onFailure(LocalRequestLimiter.overloadResponse());
            }
        }
    }
}
