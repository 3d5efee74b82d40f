/*
 * Holds log entries for one database and replica that arrived out of order and cannot be applied
 * yet, then replays them in order through a LogApplier. addEntry appends entries, evicting the
 * oldest once the configured limit is reached and dropping everything if the new entry does not
 * continue from the last one. applyBacklog applies the first entry repeatedly until the list is
 * empty or the applier reports missing state, and dropEntriesUpTo discards entries at or below a
 * given LSN. The list is guarded by the instance lock, and each change updates per-backlog metrics
 * as well as a process-wide total.
 */
package com.peldavik.db.replication;

import com.peldavik.constants.IntegerConstant;
import com.peldavik.database.DatabaseLogKeys;
import com.peldavik.database2.Database;
import com.peldavik.replication.log.LogApplier;
import com.peldavik.db.log.ApplyResult;
import com.peldavik.replication.log.LogSequenceNumber;
import com.peldavik.b.f.log.LogEntry;
import com.peldavik.db.log.exec.ExecutionQueue;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.metrics.Counter;
import com.peldavik.metrics.ErrorEvent;
import com.peldavik.metrics.CounterMetric;
import com.peldavik.metrics.Gauge2;
import com.peldavik.metrics.GaugeMetric;
import com.peldavik.metrics.TextMetric;
import com.peldavik.proto.Metrics;

import java.io.IOException;
import java.util.LinkedList;

public class ReplicaBacklog
{
    /**
     * Upper bound on entries per backlog, read once per backlog at construction; the default is
     * 2,000,000.
     */
    private static final IntegerConstant outOfOrderBacklogLimit =
            new IntegerConstant("db.replication.outOfOrderBacklogLimit", 2000000);

    private static final ErrorEvent replicaBacklogStat =
            new ErrorEvent("/db/replication/replica_backlog", "Backlog for log entries that could not be processed yet");

    /**
     * Static total shared by all backlogs: raised once per added entry and lowered once per entry
     * evicted, freed or removed.
     */
    public static final Gauge2 totalBacklogSize =
            new Gauge2("/db/replication/total_backlog_size", Metrics.MetricDescription.Unit.NO_UNIT, "Number of entries in all backlogs");
    public static final GaugeMetric replicaBacklogSize =
            new GaugeMetric("/db/replication/replica_backlog_size", Metrics.MetricDescription.Unit.NO_UNIT, "Number of entries in backlog");


    private static final CounterMetric replicaBacklogDuplicates=
            new CounterMetric("/db/replication/replica_backlog_duplicates_received", Metrics.MetricDescription.Unit.NO_UNIT, "Number of entries that have been received more than once");

    private static final CounterMetric replicaBacklogDropped =
            new CounterMetric("/db/replication/replica_backlog_dropped_all", Metrics.MetricDescription.Unit.NO_UNIT, "Number of times backlog has been dropped");

    private static final CounterMetric replicaBacklogApplied =
            new CounterMetric("/db/replication/replica_backlog_entries_applied", Metrics.MetricDescription.Unit.NO_UNIT, "Number of times a backlogged entry has been applied to the database");

    private final String databaseName;

    private final String backlogName;

    private final LinkedList entries;
    private final int backlogLimit;
    private final Counter backlogSizeGauge;
    private final TextMetric backlogStateStat;
    private final Counter droppedCounter;
    final Counter appliedCounter;

    public ReplicaBacklog(Database database, String replicaName) {
        this.databaseName = database.getName();
        // Key for every per-backlog metric; close unregisters all metrics under this key.
        this.backlogName = DatabaseLogKeys.logKey(this.databaseName, replicaName);
        this.entries = new LinkedList();
        this.backlogLimit = outOfOrderBacklogLimit.get();
        this.backlogSizeGauge = replicaBacklogSize.counter(this.backlogName);
        this.backlogStateStat = replicaBacklogStat.text(this.backlogName);
        this.droppedCounter = replicaBacklogDropped.counter(this.backlogName);
        this.appliedCounter = replicaBacklogApplied.counter(this.backlogName);
    }

    public synchronized void addEntry(LogEntry entry) {
        assert entry.getDatabaseId().equals(this.databaseName);
        assert !entry.isSerialized() : entry;
        // When full, the oldest entry is evicted and freed first; at the default limit, the
        // 2,000,001st add drops the first entry.
        if (this.entries.size() >= this.backlogLimit) {
            ((LogEntry) this.entries.removeFirst()).free();
            totalBacklogSize.decrement();
        }
        // An entry that does not follow the last backlogged one invalidates the whole backlog.
        if (!this.entries.isEmpty() && !entry.isUpToLsn(((LogEntry) this.entries.getLast()).getLsn())) {
            // free() also counts one drop and resets the gauges, so the new entry starts a fresh
            // backlog.
            free();
        }
        this.entries.add(entry);

        // The state text and size gauge are refreshed after every change.
        this.backlogStateStat.setValue(toString());
        this.backlogSizeGauge.set(this.entries.size());
        totalBacklogSize.increment();
    }

    /**
     * Runs the backlog work as a BacklogApplyTask on the database's execution queue instead of on
     * the caller's thread; if the queue rejects it with ErrorResponseException, the backlog is
     * left as it is.
     */
    public void sendBacklog(Database database, LogApplier applier) {
        try {
            final ExecutionQueue state = database.getExecutionQueue();            state.execute(new BacklogApplyTask(this,state, database,applier));
        } catch (ErrorResponseException e) {
            return;
        }
    }

    /**
     * Returns true if at least one entry was applied, but returns false when the LSNs cannot be
     * read or serialization fails, even if earlier entries in the same call were applied.
     */
    public boolean applyBacklog(Database database, LogApplier applier) {
        boolean applied = false;

        LogEntry entry;

        // first() only peeks; the entry stays in the list until the apply result says it can go.
        while ((entry = first()) != null) {
            assert entry.getDatabaseId().equals(this.databaseName);
            LogSequenceNumber startLsn;
            LogSequenceNumber endLsn;
            try {
                // Both LSNs are read again on each pass because applying an entry moves them.
                startLsn = database.getLsn();
                endLsn = database.getEndLsn();
            } catch (ErrorResponseException e) {

                return false;
            }
            try {
                // Entries are kept unserialized, as addEntry asserts, and are serialized only just
                // before they are applied.
                entry.serialize();
            } catch (IOException e) {
                assert false : "Unexpected exception during LogEntry.serialize(): " + e;

                return false;
            }

            ApplyResult result = applier.applyEntry(database, entry, startLsn, endLsn, -1L, new BacklogCallback(this));

            assert result != ApplyResult.CONFLICTING : entry;

            switch (result) {
                // An applied entry is removed from the list but is not freed here.
                case OK:
                    applied = true;
                    boolean removed = removeEntry(entry);
                    assert removed;
                    break;
                case OBSOLETE:
                    // Freed only if this call removed it, so an entry already removed by
                    // dropEntriesUpTo is not freed twice.
                    if (removeEntry(entry))
                    {

                        entry.free();
                    }
                    break;
                // Earlier state is still missing, so later entries cannot apply either; stop and
                // keep the rest.
                case STATE_MISSING:

                    return applied;
                default:
                    throw new UnsupportedOperationException("Unsupported result: " + result);
            }
        }

        return applied;
    }

    /**
     * Drops from the front while lsn is at or above the entry's LSN, freeing each one; it stops at
     * the first newer entry or when another caller has already removed it. Example: with backlog
     * 10, 11, 12 and lsn 11, it drops 10 and 11 and returns 2.
     */
    public int dropEntriesUpTo(LogSequenceNumber lsn) {
        int droppedLsns = 0;

        LogEntry entry;

        while (((entry = first()) != null) && (lsn.compareWith(entry.getLsn()) >= 0) && removeEntry(entry)) {
            droppedLsns++;
            entry.free();
        }

        return droppedLsns;
    }

    /**
     * Lowers the total once per entry, then counts one drop even if the list was already empty.
     */
    public synchronized void free() {
        for (LogEntry entry : (LinkedList<LogEntry>) this.entries) {
            entry.free();
            totalBacklogSize.decrement();
        }
        this.entries.clear();

        this.backlogStateStat.setValue(toString());
        this.backlogSizeGauge.set(0L);
        this.droppedCounter.increment();
    }

    /**
     * Frees the entries, then unregisters this backlog's metrics.
     */
    public synchronized void clear() {
        free();
        close();
    }

    public synchronized void close() {
        replicaBacklogStat.remove(this.backlogName);
        replicaBacklogSize.remove(this.backlogName);
        replicaBacklogDuplicates.remove(this.backlogName);
        replicaBacklogDropped.remove(this.backlogName);
        replicaBacklogApplied.remove(this.backlogName);
    }

    public synchronized boolean isEmpty() {
        return this.entries.isEmpty();
    }

    public synchronized int size() {
        return this.entries.size();
    }


    public synchronized LogEntry first() {
        return this.entries.isEmpty() ? null : (LogEntry) this.entries.getFirst();
    }

    public synchronized LogSequenceNumber firstVersion() {
        return this.entries.isEmpty() ? null : ((LogEntry) this.entries.getFirst()).getLsn();
    }

    /**
     * A range check rather than a membership check: an LSN that falls in a gap between the first
     * and last entries still counts as contained.
     */
    public synchronized boolean containsEntry(LogEntry entry) {
        if (this.entries.isEmpty()) {
            return false;
        }
        return (((LogEntry) this.entries.getFirst()).compareLsn(entry) <= 0) && (((LogEntry) this.entries.getLast()).compareLsn(entry) >= 0);
    }

    public synchronized boolean coversVersion(LogSequenceNumber lsn) {
        if (this.entries.isEmpty()) {
            return false;
        }
        return (((LogEntry) this.entries.getFirst()).getLsn().compareWith(lsn) <= 0) && (((LogEntry) this.entries.getLast()).getLsn().compareWith(lsn) >= 0);
    }


    @Override
    public synchronized String toString() {
        return this.entries.size() == 0 ? "empty" : "[first: " + ((LogEntry) this.entries.getFirst()).getLsn() + ", last: " + ((LogEntry) this.entries.getLast()).getLsn() + ", count: " + this.entries.size() + "]";
    }

    /**
     * Uses equals-based LinkedList.remove; the total is lowered only when the entry was actually
     * present.
     */
    private synchronized boolean removeEntry(LogEntry entry) {
        boolean removed = this.entries.remove(entry);

        this.backlogStateStat.setValue(toString());
        this.backlogSizeGauge.set(this.entries.size());

        if (removed) {
            totalBacklogSize.decrement();
        }
        return removed;
    }
}
