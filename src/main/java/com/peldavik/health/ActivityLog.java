/*
 * Aggregates request counts per volume, user and process into ActivityEntry objects and publishes
 * each entry's rate as a tagged metric series. record updates an entry and then calls refresh.
 * refresh runs at most once per EXPORT_EVERY, removing expired entries and their series and
 * republishing the rest. Both methods synchronize on this log, guarding the shared map.
 */
package com.peldavik.health;

import com.peldavik.constants.TimeConstant;
import com.peldavik.foundation.Clock;
import com.peldavik.metrics.Metric;
import com.peldavik.proto.Metrics.MetricDescription.Unit;

import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

public class ActivityLog {

    public static final TimeConstant DROP_AFTER = new TimeConstant(
            "activityTracker.dropAfter", 2, TimeUnit.MINUTES);

    public static final TimeConstant EXPORT_EVERY = new TimeConstant(
            "activityTracker.exportEvery", 10, TimeUnit.SECONDS);

    private final Metric topMetric;
    private final Map<String, ActivityEntry> entries;
    private final String host;
    private long lastExportMillis;

    public ActivityLog(String metricName, String host) {
        this.topMetric = new Metric(metricName, Unit.NO_UNIT,
                "Top activity metric for " + host);
        this.host = host;
        this.entries = new TreeMap<>();
    }

    public synchronized void record(String volumeUuid, String userId,
            String processId, String operation, long requests,
            long activeMicros) {
        // Zero active time is skipped, since it would give a new entry a zero time span.
        if (activeMicros == 0) {
            return;
        }

        // Operation is not part of the key, so an entry keeps the operation tag from its first
        // record.
        String key = key(volumeUuid, userId, processId);
        ActivityEntry entry = entries.get(key);

        boolean entryIsNew = false;

        long nowInus = Clock.nanoTime() / 1000l;

        if (entry == null) {
            entry = new ActivityEntry(host, volumeUuid, userId, processId,
                    operation);
            entries.put(key, entry);
            entryIsNew = true;
            // Backdating the start gives a new entry a real rate at once: 10 requests with 500,000
            // us active give 10 * 1,000,000 / 500,000 = 20 per second.
            entry.startTime = nowInus - activeMicros;
        }

        entry.amount += requests;
        entry.lastTime = nowInus;

        // New entries are published at once. Existing ones wait for the next refresh that is not
        // throttled.
        if (entryIsNew) {
            topMetric.set(entry.tags, entry.rate());
        }
        refresh();
    }

    private static String key(String volumeUuid, String userId, String processId) {
        return volumeUuid + "#" + userId + "#" + processId;
    }

    public synchronized void refresh() {
        // lastExportMillis starts at zero, so the first call always exports.
        if (lastExportMillis > Clock.currentTimeMillis() - EXPORT_EVERY.getInMs()) {
            return;
        }
        lastExportMillis = Clock.currentTimeMillis();
        Iterator<ActivityEntry> it = entries.values().iterator();
        while (it.hasNext()) {
            ActivityEntry entry = it.next();
            if (entry.isExpired(lastExportMillis)) {
                it.remove();
                topMetric.remove(entry.tags);
            } else {
                topMetric.set(entry.tags, entry.rate());
            }
        }
    }

}
