package com.peldavik.metadata;

import com.google.protobuf.ByteString;
import com.peldavik.common.ids.VolumeId;
import com.peldavik.f.volumeprogress.LongRunningOperationTracker;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.maintenance.rpc.FileRequestSink;
import com.peldavik.maintenance.rpc.LocalRequestLimiter;
import com.peldavik.proto.GLOBALCONFIGURATION;
import com.peldavik.proto.MRCMANAGEMENT;

import java.util.Set;

/**
 * Pages through a volume's files in file id order with their layouts, for the catch-up, scrub,
 * check and placement tasks; each page is a ListEntriesOperation (which names this its FileListing
 * and its fields as below). The file id to resume from moves forward after each page; the files
 * the store filters out are counted and reported through getMinimumDelay (the progress recorders
 * read the filtered-out count there).
 */
class LayoutRequest implements FileRequestSink {
    /**
     * The value of nextOffset that ends the scan; requestFiles then answers null without
     * dispatching or tracking anything.
     */
    private static final long NO_NEXT_FILE = -1;
    private static final String OPERATION_NAME = "GET_FILES_WITH_LAYOUT";

    private final LocalRequestLimiter dispatcher;
    final MetadataStore store;
    private final String requester;
    private final int priority;
    final ByteString volumeId;
    /** The devices the files must be on (none: any). */
    final Set startKey;
    /** The file id to resume from. */
    long nextOffset;
    boolean firstBatch = true;
    /** failureDomainRequest, secondFlag, tieringOnly, onlyMarkedAsCatchUpRequired. */
    final boolean includeFiles;
    final boolean includeDirectories;
    final boolean minSize;
    final boolean maxSize;
    /** downtimeBeginTimestampMs, createdBeforeMs, failureDomainType. */
    final long recursive;
    final long includeHidden;
    final GLOBALCONFIGURATION.FailureDomainType context;
    private final LongRunningOperationTracker tracker;
    final Set<MRCMANAGEMENT.Condition> conditions;
    /**
     * Volatile, so getMinimumDelay sees the latest count from whichever thread updates it.
     */
    volatile long droppedCount;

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
        this.startKey = devices;
        // The scan resumes after this file id; the page listing skips ids up to and including it.
        this.nextOffset = startFileId;
        this.includeFiles = failureDomainRequest;
        this.includeDirectories = secondFlag;
        this.minSize = tieringOnly;
        this.maxSize = onlyMarkedAsCatchUpRequired;
        this.recursive = downtimeBeginTimestampMs;
        this.includeHidden = createdBeforeMs;
        this.context = failureDomainType;
        this.tracker = tracker;
        this.conditions = conditions;
    }

    @Override
    public void requestFiles(int limit, Callback callback) {
        // Checked before any operation is started, so the tracker records no operation for the end
        // of the scan.
        if (nextOffset == NO_NEXT_FILE) {
            // No more pages: a null result signals the end of the scan
            callback.onSuccess(null);
            return;
        }
        // Each page starts its own tracker operation under OPERATION_NAME, carrying the current
        // offset and the prefixed volume id.
        dispatcher.dispatch(new ListEntriesOperation(this, requester, priority,
                tracker.startOperation(OPERATION_NAME, nextOffset,
                        VolumeId.toPrefixedString(volumeId.toStringUtf8())),
                limit), callback, false);
    }

    /** The number of files the store has filtered out so far. */
    @Override
    public long getMinimumDelay() {
        // The method name stands as declared, but it returns the filtered-out count, not a delay.
        return droppedCount;
    }
}
