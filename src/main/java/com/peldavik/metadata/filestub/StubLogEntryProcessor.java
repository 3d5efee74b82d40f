/*
 * Reads a volume's replicated log and feeds each stub marked for immediate fetch to the
 * StubCopyDispatcher. catchUp replays the stored log from a start LSN, then sets lastLsn and turns
 * streaming on. onLogBatch queues every incoming entry and, only while streaming, drains the
 * queue. Both paths apply entries through applyLogEntry, which enqueues fetch stubs, cancels
 * copies of deleted files and advances the position tracker for entries without stubs. cancel or a
 * log gap stops processing for good; onError only pauses it.
 */
package com.peldavik.metadata.filestub;

import com.peldavik.proto.MRCDATAMODEL;
import com.peldavik.proto.Metrics;
import com.peldavik.proto.RPC;
import com.google.common.primitives.Longs;
import com.google.protobuf.InvalidProtocolBufferException;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.metadata.accounting.DatabaseAccessor;
import com.peldavik.metrics.CounterFamily;
import com.peldavik.metrics.Counter;
import com.peldavik.proto.MRCDATAMODEL.DynamicFileMetadata;
import com.peldavik.proto.MRCDATAMODEL.RemoteFileStub;
import com.peldavik.proto.MRCDATAMODEL.RemoteFileStub.MaterializerCommand.FetchMode;
import com.peldavik.proto.Metrics.MetricDescription.Unit;
import com.peldavik.proto.RPC.RPCHeader.ErrorResponse;
import com.peldavik.database2.IndexRecord2;
import com.peldavik.database2.ReplicaManager;
import com.peldavik.replication.log.LogSequenceNumber;
import com.peldavik.b.f.log.LogEntry;
import com.peldavik.b.f.log.UpdateLogEntry;
import com.peldavik.b.f.replica.LogBatch;
import com.peldavik.b.f.replica.LogEntryListener;
import com.peldavik.b.f.replica.LogIterator;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Catches up on the volume's log first, then processes streamed changes and enqueues
 * copies for file stubs that must be fetched.
 */
class StubLogEntryProcessor implements LogEntryListener {
    /**
     * Shared family: each processor gets its own counter, labelled with its volume name.
     */
    private static final CounterFamily invalidSkipCounter = new CounterFamily(
            "/mirroring/log_entry_processing/invalid_skip_counter",
            Metrics.MetricDescription.Unit.NO_UNIT,
            "Number of times the volume change stream processer skipped an entry due to an" +
                    "error");

    private static final String VOLUME_UUID_TAG_PREFIX = "volume-uuid=";
    // what we are filling up here
    private final StubCopyDispatcher dispatcher;
    private final StubResolutionState positionTracker;

    private final ReplicaManager volume;
    private final Counter skipCounter;
    /**
     * False until catchUp finishes, and false again after onError. While it is false, batches only
     * accumulate in pendingUpdates.
     */
    private volatile boolean streaming;
    // will be set once the streaming starts
    private volatile LogSequenceNumber lastLsn;
    /**
     * Filled even during catch-up, so entries streamed meanwhile are kept and drained on a later
     * batch.
     */
    private final ConcurrentLinkedQueue<LogEntry>
            pendingUpdates;
    private volatile boolean cancelled;

    StubLogEntryProcessor(StubCopyDispatcher dispatcher, StubResolutionState positionTracker,
            ReplicaManager volume) {
        this.dispatcher = dispatcher;
        this.positionTracker = positionTracker;
        this.volume = volume;
        skipCounter =
                invalidSkipCounter.counter(VOLUME_UUID_TAG_PREFIX + volume.getName());
        pendingUpdates = new ConcurrentLinkedQueue<>();
    }

    /**
     * Processes the changes of the volume continuously, notifying {@link
     * StubResolutionState} about a newly resolved log entry
     */
    @Override
    public void onLogBatch(LogBatch changeSet) {
        if (cancelled) {
            // after the shutdown, don't process any updates
            return;
        }

        for (LogEntry update : changeSet.getRecords()) {
            pendingUpdates.add(update);
        }

        // The buffer is drained only inside onLogBatch, so entries queued during catch-up wait for
        // the next batch.
        if (streaming) {
            while (!pendingUpdates.isEmpty()) {
                LogEntry update = pendingUpdates.poll();

                // Entries that are not isAfter lastLsn are dropped without being applied. An entry
                // with a greater LSN should be rejected only while lastLsn is still INITIAL, as
                // asserted below.
                if (update.isAfter(lastLsn)) {
                    try {
                        applyLogEntry(update);
                    } catch (ErrorResponseException e) {
                        Logging.logMessage(Logging.LEVEL_ERROR, this,
                                "File stub processor could not process update for volume %s: %s",
                                volume.getName(), e);
                    }
                    // lastLsn advances even when applying failed, so a failed entry is logged once
                    // and not retried.
                    lastLsn = update.getLsn();
                } else if (update.getLsn().compareTo(lastLsn) > 0) {
                    assert lastLsn
                            .equals(LogSequenceNumber.INITIAL)
                            : "There is a gap between log reading and streaming :" + update.getLsn()
                                    + " "
                                    + lastLsn;
                }
            }
        }
    }

    @Override
    public void onError(String changeStreamId,
            RPC.RPCHeader.ErrorResponse errorResponse) {
        Logging.logMessage(Logging.LEVEL_INFO, this,
                "File stub processor for %s got error while enqueue change: %s", changeStreamId,
                errorResponse);
        // This only pauses draining: incoming batches keep queueing until catchUp turns streaming
        // on again.
        streaming = false;
    }

    /**
     * Checked by onLogBatch and between replayed entries in catchUp; nothing resets it.
     */
    void cancel() {
        // no future calls will be accepted after this one!
        cancelled = true;
    }

    /**
     * Replays the volume's log from the given LSN, then switches to streaming.
     */
    void catchUp(LogSequenceNumber startLsn, boolean forceSync) {
        // INITIAL during replay tells the streaming path, through its assertion, that a later LSN is
        // not a gap.
        lastLsn = LogSequenceNumber.INITIAL;
        // Holds the last LSN actually replayed, so streaming resumes right after it.
        LogSequenceNumber lastLsnRead = startLsn;
        // try-with-resources closes the iterator on every return path, including the gap and
        // empty-log cases.
        try (LogIterator iterator = volume.prepareReplicas(startLsn)) {
            if (iterator.hasNext()) {
                LogEntry nextEntry = iterator.next();
                try {

                    // The entry at startLsn was already processed before, so it is not applied
                    // again.
                    if (nextEntry.getLsn().equals(startLsn)) {
                        // we are caught up! Nothing to do!
                        lastLsnRead = nextEntry.getLsn();
                    } else if (nextEntry.getLsn().isImmediatelyAfter(startLsn)
                            || nextEntry.getLsn().equals(
                            new LogSequenceNumber(startLsn.getEpochNo() + 1, 1L))) {
                        // Reached for a direct successor or for the first LSN of the next epoch,
                        // e.g. start (3,17) followed by (4,1). This path asserts that the start is
                        // INITIAL.
                        assert startLsn.equals(LogSequenceNumber.INITIAL) :
                                startLsn + " " + nextEntry.getLsn();
                        lastLsnRead = nextEntry.getLsn();

                        applyLogEntry(nextEntry);
                    } else if (startLsn.equals(LogSequenceNumber.INITIAL) && forceSync) {
                        // we have an initial checkpoint but cannot fully catch up from the logs;
                        // continue from the first available entry
                        Logging.logMessage(Logging.LEVEL_INFO, this,
                                "Change stream skipping LSNs before %s "
                                        + "because we only have an initial checkpoint.",
                                nextEntry.getLsn());
                        lastLsnRead = nextEntry.getLsn();
                        applyLogEntry(nextEntry);
                    } else {
                        // the log has a gap: stop processing
                        Logging.logMessage(Logging.LEVEL_ERROR, this,
                                "File stub processor could not find logs for volume %s between "
                                        + "%s and %s. The mirror was offline for too long und must be recreated.",
                                volume.getName(), startLsn,
                                nextEntry.getLsn());
                        // Permanent stop: cancelled makes onLogBatch ignore all later batches, and
                        // streaming is never turned on.
                        cancelled = true;
                        return;
                    }
                } finally {
                    // Each entry is freed after use, whether applying it succeeded or threw.
                    nextEntry.free();
                }
                while (iterator.hasNext()) {
                    // Lets cancel interrupt a long replay between entries.
                    if (cancelled) {
                        return;
                    }
                    nextEntry = iterator.next();
                    try {
                        lastLsnRead = nextEntry.getLsn();
                        applyLogEntry(nextEntry);
                    } finally {
                        nextEntry.free();
                    }
                }
            } else {
                // An empty log is expected only when starting from INITIAL.
                assert startLsn.equals(LogSequenceNumber.INITIAL);
                // we are caught up! Nothing to do!
                lastLsn = LogSequenceNumber.INITIAL;
                streaming = true;
                Logging.logMessage(Logging.LEVEL_INFO, this,
                        "File stub processor found logs of %s "
                                + "empty after %s, starting with streaming",
                        volume, startLsn);
                return;
            }
        } catch (ErrorResponseException e) {
            Logging.logMessage(Logging.LEVEL_ERROR, this,
                    "File stub processor could not iterate logs for volume %s: %s",
                    volume.getName(), e);
        }
        // Also reached after an iteration error, so streaming resumes from the last LSN actually
        // read. That value is startLsn if nothing was read.
        Logging.logMessage(Logging.LEVEL_INFO, this,
                "File stub processor processed logs of %s "
                        + "up to %s, starting with streaming",
                volume.getName(), lastLsnRead);
        lastLsn = lastLsnRead;
        streaming = true;
    }

    /**
     * Only update entries carry file metadata; other entry types are ignored. A parse failure is
     * counted for this volume and the entry is skipped.
     */
    private void applyLogEntry(LogEntry logEntry) throws ErrorResponseException {
        if (logEntry instanceof UpdateLogEntry) {
            try {
                applyStubEntries((UpdateLogEntry) logEntry);
            } catch (InvalidProtocolBufferException e) {
                // unparseable entries are counted and skipped
                skipCounter.increment();
                Logging.logMessage(Logging.LEVEL_ERROR, this,
                        "Skipping log entry with LSN %s because: %s", logEntry.getLsn(), e);
            }
        }
    }

    /**
     * For each file record, takes the first FETCH_NOW_AND_REMOVE_STUB stub and enqueues it with
     * its position in the collected list as stub index. For example, fetch stubs on files 7 and
     * 12, with a stub-less file 9 between them, get indices 0 and 1.
     */
    private void applyStubEntries(UpdateLogEntry replicaLogEntry) throws InvalidProtocolBufferException {
        List<Long> fileIds = null;
        List<MRCDATAMODEL.RemoteFileStub> stubs = null;
        for (IndexRecord2 records : replicaLogEntry.getRecords()
                .getEntries()) {
            // Only records of the kind accepted by isThirdLayoutKind are parsed here; all others
            // are skipped.
            if (!DatabaseAccessor.isThirdLayoutKind(records.getIndexId())) {
                continue;
            }

            // The file id is the first eight bytes of the key, read as a big-endian long.
            final long fileId = Longs.fromByteArray(records.getKey());
            if (records.getValue() != null) {
                final MRCDATAMODEL.DynamicFileMetadata dsp = MRCDATAMODEL.DynamicFileMetadata.parseFrom(records.getValue());
                if (dsp.getRemoteFileStubList().isEmpty()) {
                    continue;
                }

                assert dsp.getRemoteFileStubList().size() == 1 : dsp;
                for (MRCDATAMODEL.RemoteFileStub stub : dsp.getRemoteFileStubList()) {
                    if (stub.getMaterializerCommand()
                            .getFetchOrder() ==
                            MRCDATAMODEL.RemoteFileStub.MaterializerCommand.FetchMode.FETCH_NOW_AND_REMOVE_STUB) {
                        // The lists are allocated only when a fetch stub appears, so null later
                        // means this entry had none.
                        if (stubs == null) {
                            fileIds = new ArrayList<>();
                            stubs = new ArrayList<>();
                        }
                        fileIds.add(fileId);
                        stubs.add(stub);
                        break;
                    }
                }
            } else {
                // the file was deleted: cancel its copy
                dispatcher.cancelCopy(fileId);
            }
        }

        if (stubs == null) {
            // no stubs to fetch in this entry, only advance the position
            positionTracker.updateHighestSeenLsn(replicaLogEntry.getLsn());
            return;
        }

        // An entry with stubs does not advance the highest seen LSN here. Each (LSN, index) pair
        // is registered with the resolution state through enqueueStub instead.
        assert stubs.size() == fileIds.size();
        for (int i = 0; i < stubs.size(); i++) {
            dispatcher.enqueueStub(fileIds.get(i), volume.getName(), replicaLogEntry.getLsn(), i,
                    stubs.get(i));
        }
    }

    @Override
    public String getIdentifier() {
        return "FileStubLogEntryProcessor";
    }
}
