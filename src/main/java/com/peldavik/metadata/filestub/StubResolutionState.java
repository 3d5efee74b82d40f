/*
 * Tracks the stubs of one volume that are still unresolved and works out how far along the log
 * every stub is resolved. It persists that log position through LsnStore at most once per
 * updateLsnPeriod, which defaults to 30 s. setInitialLsn has to run before any other call because
 * it sets all three LSN fields. addStub and removeStub keep a sorted set of pending (LSN, fileId)
 * keys and move a gauge up or down. Removals and newly seen LSNs advance safeLsn or highestSeenLsn
 * and then start a throttled persist. The public mutators are synchronized and share one lock.
 */
package com.peldavik.metadata.filestub;

import com.google.protobuf.ByteString;
import com.peldavik.constants.TimeConstant;
import com.peldavik.foundation.Clock;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.metrics.Counter;
import com.peldavik.metrics.GaugeMetric;
import com.peldavik.proto.MRCDATAMODEL;
import com.peldavik.proto.Metrics.MetricDescription;
import com.peldavik.replication.log.LogSequenceNumber;

import java.util.SortedSet;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;

/**
 * State for stubs for a volume.
 */
public class StubResolutionState {

    private static final TimeConstant updateLsnPeriod =
            new TimeConstant("fileStubCopyPersistentStateUpdater.updateLsnPeriod", 30, TimeUnit.SECONDS);

    private static final GaugeMetric unresolvedStubsMetric = new GaugeMetric("/file_stub_resolver/unresolved_stubs",
            MetricDescription.Unit.NO_UNIT, "Number of currently unresolved stubs that we know of.");

    private final LsnStore lsnStore;
    private final String volumeUuid;
    private final Counter unresolvedStubsGauge;
    private final SortedSet<StubKey> pendingStubs;

    /** persisted resolution prefix */
    private LogSequenceNumber persistedLsn;
    /**
     * Maximum update lsn for all processed stubs.
     */
    private LogSequenceNumber highestSeenLsn;
    /**
     * The maximum lsn not containing a pending stub.
     */
    private LogSequenceNumber safeLsn;

    /**
     * Time in ms of the last persist attempt; it starts at construction, so the first write waits
     * a full period.
     */
    private long lastUpdateTime;

    public StubResolutionState(LsnStore lsnStore, String volumeUuid, String rpcServer) {
        this.lsnStore = lsnStore;
        this.volumeUuid = volumeUuid;

        unresolvedStubsGauge = unresolvedStubsMetric.counter(rpcServer);
        this.pendingStubs = new TreeSet<>();
        this.lastUpdateTime = Clock.currentTimeMillis();
    }

    /**
     * All three positions start equal, so nothing is persisted until one of them moves past
     * persistedLsn.
     */
    public void setInitialLsn(LogSequenceNumber lsnToResolve) {
        this.persistedLsn = lsnToResolve;
        this.highestSeenLsn = lsnToResolve;
        this.safeLsn = lsnToResolve;
    }

    /**
     * Only the gauge is reset; the set of pending stubs is left as it is.
     */
    public void shutdown() {
        unresolvedStubsGauge.set(0);
    }

    public synchronized void addStub(LogSequenceNumber timestamp, long fileId) {
        boolean added = pendingStubs.add(new StubKey(timestamp, fileId));
        // A key already in the set leaves the set unchanged; only the assertion reports it.
        assert added: "Stub already known " + timestamp + " " + fileId;
        unresolvedStubsGauge.increment();
    }

    public synchronized void removeStub(LogSequenceNumber lsn, long fileId) {
        boolean removed = pendingStubs.remove(new StubKey(lsn, fileId));
        assert removed: "Stub not known " + lsn + " " + fileId;
        // The stub is removed before safeLsn is updated, so the set's first element reflects only
        // the stubs that remain.
        updateSafeLsn(lsn);
        unresolvedStubsGauge.decrement();
    }

    /**
     * Pre: lastSeenLsn > highestSeenLsn
     */
    public synchronized void updateHighestSeenLsn(LogSequenceNumber lastSeenLsn) {
        assert highestSeenLsn.compareWith(lastSeenLsn) < 0 :
            "Received lastSeenLsn " + lastSeenLsn + " that was not higher than highestSeenLsn " + highestSeenLsn;
        this.highestSeenLsn = lastSeenLsn;
        maybePersistState();
    }

    private synchronized void updateSafeLsn(LogSequenceNumber lsn) {
        // Example: with pending stubs at LSNs 10 and 20, removing 10 leaves 20 first, and 10 < 20,
        // so safeLsn becomes 10. Removing 20 while 10 is still pending leaves safeLsn unchanged
        // and raises highestSeenLsn to 20 if it was lower.
        if (pendingStubs.isEmpty() || lsn.compareWith(pendingStubs.first().lsn) < 0) {
            this.safeLsn = lsn;
        } else if (highestSeenLsn.compareWith(lsn) < 0) {
            this.highestSeenLsn = lsn;
        }
        maybePersistState();
    }

    private synchronized LogSequenceNumber computeLsnToPersist() {
        // With no stub pending, everything seen so far is resolved, so highestSeenLsn can be
        // persisted; otherwise only safeLsn, which lies before the oldest pending stub.
        if (pendingStubs.isEmpty() && safeLsn.compareWith(highestSeenLsn) < 0) {
            return highestSeenLsn;
        }
        return safeLsn;
    }

    private void maybePersistState() {
        final long now = Clock.currentTimeMillis();
        // A write happens only when more than updateLsnPeriod has passed since the last attempt.
        // lastUpdateTime is set even after a failed write, so the next try waits another full
        // period. Both callers hold the object's lock.
        if (this.lastUpdateTime + updateLsnPeriod.getInMs() < now) {
            try {
                persistState();
            } catch (ErrorResponseException e) {
                Logging.logMessage(Logging.LEVEL_INFO, this,
                        "Could not update file stub processing state of volume %s: %s", volumeUuid, e);
            }
            this.lastUpdateTime = now;
        }
    }

    /**
     * Persist the computed lsn if it is beyond the persisted one.
     */
    void persistState() throws ErrorResponseException {
        LogSequenceNumber lsn = computeLsnToPersist();
        // Skipping a position that is not beyond persistedLsn keeps the stored position from
        // moving backward and avoids rewriting the same value.
        if (lsn.compareWith(persistedLsn) <= 0) {
            return;
        }
        MRCDATAMODEL.LogSequenceNumber lsnProto = MRCDATAMODEL.LogSequenceNumber.newBuilder()
                .setEpochNo(lsn.getEpochNo())
                .setSequenceNo(lsn.getSequenceNo()).build();
        lsnStore.writeLsn(ByteString.copyFromUtf8(volumeUuid), lsnProto);
        // persistedLsn advances only after writeLsn returns; if it throws, the old value stays and
        // a later call tries the write again.
        persistedLsn = lsn;
    }
}
