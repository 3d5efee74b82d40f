/*
 * Filters an update log entry's extra records: for each (index, key) it remembers the highest
 * version processed and removes any record older than that, and it removes every record without a
 * key. Every processed version, kept or removed, is marked in a boolean array offset from
 * compactedToVersion. Whenever a version is a multiple of gcInterval, compact slides the array
 * past the leading run of seen versions and forgets keys whose last version is at or below the new
 * base. markVersionsSeen advances the same array for versions passed in directly.
 */
package com.peldavik.database.transaction;

import com.peldavik.proto.Metrics;
import com.google.common.collect.Maps;
import com.peldavik.constants.IntegerConstant;
import com.peldavik.b.f.log.UpdateLogEntry;
import com.peldavik.database2.IndexRecord2;
import com.peldavik.metrics.Metric;
import com.peldavik.proto.Metrics.MetricDescription.Unit;

import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

/**
 * Drops records of an update log entry that are older than a record already processed for the same key,
 * and tracks which versions have been seen.
 */
public class LogRecordFilter {
    private static final Metric filterSizeGauge =
            new Metric("/db/sequencer/atomic_proc_filter_size",
                    Metrics.MetricDescription.Unit.NO_UNIT,
                    "Current size of the filter state");
    private static final IntegerConstant gcInterval =
            new IntegerConstant("db.logRecordFilter.numVersionsProcessedBeforeGc", 500);
    private static final IntegerConstant initialArraySize =
            new IntegerConstant("db.logRecordFilter.seenVersionsInitialArraySize", 512);
    private static final IntegerConstant arraySizeFactor =
            new IntegerConstant("db.logRecordFilter.seenVersionsArraySizeFactor", 2);

    /**
     * Maps a BatchKey of index id and key to the highest version processed for it, as a Long.
     */
    private final Map lastVersionByIndex = Maps.newHashMap();
    /**
     * seen[i] is true once version compactedToVersion + i has been processed; emptySeen is an
     * all-false array of the same length that clears the tail after a shift.
     */
    private boolean[] seen = new boolean[initialArraySize.get()];
    private boolean[] emptySeen = new boolean[initialArraySize.get()];
    private long compactedToVersion = 1;
    private final String name;

    public LogRecordFilter(String name) {
        this.name = name;
    }

    /** Returns true if any outdated records have been removed. */
    public boolean filter(UpdateLogEntry entry) {
        if (entry.getExtraRecords() == null)
            return false;

        boolean filtered = false;
        Iterator iterator = entry.getExtraRecords().iterator();
        while (iterator.hasNext()) {
            IndexRecord2 record = (IndexRecord2) iterator.next();

            BatchKey key;
            long lastVersion;
            if (record.getKey() != null) {
                key = new BatchKey(record.getIndexId(), record.getKey());
                // -1 for a key not yet seen, so any version passes the check below.
                lastVersion = (Long) lastVersionByIndex.getOrDefault(key, -1L);
                assert lastVersion != record.getVersion()
                        : "duplicate record version processed: " + record.getVersion();

                if (record.getVersion() < lastVersion) {
                    iterator.remove();
                    filtered = true;
                }
            } else {
                key = null;
                lastVersion = -1;
                // Removing a keyless record does not set filtered, so such records alone never
                // make filter return true.
                iterator.remove();
            }

            recordVersion(key, record.getVersion(), lastVersion);

            // With the default interval of 500, versions 500, 1000 and so on trigger compaction.
            if (record.getVersion() % gcInterval.get() == 0)
                compact();
        }

        return filtered;
    }

    /** Marks the given versions as seen, compacting at the same intervals as {@link #filter}. */
    public void markVersionsSeen(Collection collection) {
        for (Object obj : collection) {
            long version = (Long) obj;
            markVersionSeen(version);

            if (version % gcInterval.get() == 0)
                compact();
        }
    }

    void recordVersion(BatchKey key, long version, long lastVersion) {
        if (key != null) {
            if (version > lastVersion)
                lastVersionByIndex.put(key, version);
        }

        markVersionSeen(version);
    }

    void markVersionSeen(long version) {
        assert version >= compactedToVersion
                : "record version: " + version + ", compactedToVersion: " + compactedToVersion;

        // With compactedToVersion 1 and a 512-entry array, version 1000 gives offset 999, so the
        // array grows to max(512 * 2, 1000) = 1024.
        if ((version - compactedToVersion) >= seen.length) {
            int delta = (int) (version - compactedToVersion);
            growSeenArray(delta + 1);
        }

        assert (! seen[(int) (version - compactedToVersion)])
                : "version " + version + " at offset " + (int) (version - compactedToVersion) + " already seen; "
                  + Arrays.toString(seen);

        seen[(int) (version - compactedToVersion)] = true;
    }

    void compact() {
        int offset = 0;
        // offset counts the leading run of seen versions: with compactedToVersion 1 and versions
        // 1, 2, 3 and 5 seen, offset is 3; after the shift seen[0] is version 4 (unseen), seen[1]
        // is version 5, and compactedToVersion becomes 4.
        while (offset < seen.length && seen[offset]) {
            offset++;
        }

        if (offset == 0)
            return;

        // compact seen array
        System.arraycopy(seen, offset, seen, 0, seen.length - offset);
        // Clears the vacated tail; emptySeen stays all false because nothing writes into it.
        System.arraycopy(emptySeen, 0, seen, seen.length - offset, offset);

        compactedToVersion += offset;

        // compact lastVersionByIndex
        Iterator iterator = lastVersionByIndex.values().iterator();
        while (iterator.hasNext()) {
            // A later record for a dropped key is compared against -1 again.
            if (((Long) iterator.next()) <= compactedToVersion)
                iterator.remove();
        }

        // The gauge is labeled by database name; removeFilterSizeGauge drops that label.
        filterSizeGauge.set("db=" + name, lastVersionByIndex.size());
    }

    void growSeenArray(int size) {
        boolean[] newSeen = new boolean[Math.max(seen.length * arraySizeFactor.get(), size)];
        System.arraycopy(seen, 0, newSeen, 0, seen.length);
        seen = newSeen;

        emptySeen = new boolean[seen.length];
    }

    public long getCompactedToVersion() {
        return compactedToVersion;
    }

    Map getLastVersionByIndex() {
        return lastVersionByIndex;
    }

    boolean[] getSeen() {
        return seen;
    }

    /**
     * Resizes emptySeen to the restored array's length so the tail copy in compact stays in
     * bounds.
     */
    void restoreState(boolean[] seen, long compactedToVersion) {
        this.seen = seen;
        this.emptySeen = new boolean[seen.length];
        this.compactedToVersion = compactedToVersion;
    }

    public int size() {
        return lastVersionByIndex.size();
    }

    public static void removeFilterSizeGauge(String dbName) {
        filterSizeGauge.remove(new String[]{"db=" + dbName});
    }
}
