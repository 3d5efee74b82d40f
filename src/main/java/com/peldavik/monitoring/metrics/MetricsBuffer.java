/*
 * Keeps the newest stream per metric name and qualifier; addStreams fills it from pushes and
 * polls, and entriesFor reads it back as sorted copies. The outer map is guarded by the buffer's
 * own monitor (streamsFor, existingStreams and evictStale's key copy). Each inner per-metric map
 * is guarded by locking that map itself, so work on different metrics doesn't serialize on one
 * lock. Value types come from descriptions registered during the warm-up window after
 * construction, or from registerValueType at any time. start schedules a GcTask every gcPeriod on
 * a timer, and shutdown cancels that timer.
 */
package com.peldavik.monitoring.metrics;

import com.peldavik.constants.TimeConstant;
import com.peldavik.foundation.Clock;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.proto.Metrics.MetricDescription;
import com.peldavik.proto.Metrics.MetricDescription.ValueType;
import com.peldavik.proto.Metrics.MetricStream;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;

/**
 * Stores recent metric streams indexed by metric name and qualifier. Entries
 * older than the GC age are evicted periodically.
 */
public class MetricsBuffer {
    /**
     * Measured from construction; after it, registerDescriptions ignores its input and
     * existingStreams stops logging about unknown metrics.
     */
    private static final TimeConstant warmupTime = new TimeConstant("monitoring.buffer.value_type_warmup_time", 3, TimeUnit.MINUTES);
    /**
     * Entries whose timestamp is older than now minus this are removed by evictStale.
     */
    private static final TimeConstant gcAge = new TimeConstant("monitoring.buffer.gc_age", 5, TimeUnit.MINUTES);
    private static final TimeConstant gcPeriod = new TimeConstant("monitoring.buffer.gc_period", 30, TimeUnit.SECONDS);

    // metric name -> qualifier -> stream entry.
    private final Map<String, Map<String, BufferEntry>> streamsByMetric = new HashMap<>();
    // value type per metric name
    private final ConcurrentMap<String, ValueType> valueTypes = new ConcurrentHashMap<>();
    /**
     * Reference point for the warm-up window.
     */
    private final long startMillis = Clock.currentTimeMillis();
    private Timer gcTimer;

    /**
     * Only acts during warm-up. After that, metrics first described later fall back to GAUGE in
     * addStreams unless registerValueType sets their type.
     */
    public void registerDescriptions(Iterable<MetricDescription> descriptions) {
        if (isWarmupOver())
            return;

        for (MetricDescription desc : descriptions) {
            valueTypes.put(desc.getName(), desc.getValueType());
        }
    }

    public void registerValueType(String name, ValueType type) {
        valueTypes.put(name, type);
    }

    /**
     * All streams in one call share one timestamp, and each replaces any earlier entry for the
     * same metric and qualifier, so only the newest stream per pair is kept. The value type is
     * looked up at insert time, so a later registration doesn't change entries already stored.
     */
    public void addStreams(String qualifier, Iterable<String> qualifiers, Iterable<MetricStream> streams) {
        long timestamp = Clock.currentTimeMillis();
        for (MetricStream stream : streams) {
            String metricName = stream.getName();
            Map<String, BufferEntry> byQualifier = streamsFor(metricName);
            BufferEntry entry = new BufferEntry(qualifier, timestamp, valueTypes.getOrDefault(metricName, ValueType.GAUGE), qualifiers, stream);
            // The inner map is a plain HashMap shared with readers and the evictor, so every
            // access to it locks the map.
            synchronized (byQualifier) {
                byQualifier.put(qualifier, entry);
            }
        }
    }

    /** Returns the per-qualifier entries of a metric, creating them if absent. */
    private synchronized Map<String, BufferEntry> streamsFor(String metricName) {
        Map<String, BufferEntry> streams = streamsByMetric.get(metricName);
        if (streams == null) {
            streams = new HashMap<>();
            streamsByMetric.put(metricName, streams);
        }
        return streams;
    }

    /**
     * Return a snapshot set of the current entries.
     */
    public Set<BufferEntry> entriesFor(String metricName) {
        // For an unknown metric existingStreams returns the shared empty map, so the result is an
        // empty set.
        Map<String, BufferEntry> streams = existingStreams(metricName);
        synchronized (streams) {
            // Copying under the lock lets callers iterate without holding it; the set's order
            // comes from BufferEntry.compareTo.
            return new TreeSet<BufferEntry>(streams.values());
        }
    }

    private synchronized Map<String, BufferEntry> existingStreams(String metricName) {
        Map<String, BufferEntry> streams = streamsByMetric.get(metricName);
        if (streams == null) {
            if (Logging.isDebug() && !isWarmupOver())
                Logging.logMessage(Logging.LEVEL_WARN, this, "Subscription for metric %s, for which no data could be found (yet?)", metricName);
            return Collections.emptyMap();
        }
        return streams;
    }

    public void start() {
        gcTimer = new Timer("MetricsBufferGcTimer");
        gcTimer.schedule(new GcTask(this), gcPeriod.getInMs(), gcPeriod.getInMs());
    }

    public void shutdown() {
        if (gcTimer != null)
            gcTimer.cancel();
    }

    /**
     * Copies the metric names first so the buffer monitor isn't held while each inner map is
     * scanned. Example with the default five-minute age: at now = 1,000,000 ms the cutoff is
     * 700,000, so an entry stamped 699,999 is removed and one stamped 700,000 is kept.
     */
    final void evictStale() {
        final List<String> metrics;
        synchronized(this) {
            metrics = new ArrayList<>(streamsByMetric.keySet());
        }
        long cutoff = Clock.currentTimeMillis() - gcAge.getInMs();
        for (String metric : metrics) {
            Map<String, BufferEntry> streams = existingStreams(metric);
            synchronized (streams) {
                Iterator<Map.Entry<String, BufferEntry>> entryIt = streams.entrySet().iterator();
                while (entryIt.hasNext()) {
                    Map.Entry<String, BufferEntry> entry = entryIt.next();
                    if (entry.getValue().timestamp < cutoff) {
                        entryIt.remove();
                    }
                }
            }
        }
    }

    /**
     * True once more than warmupTime has passed since construction.
     */
    private boolean isWarmupOver() {
        return startMillis + warmupTime.getInMs() < Clock.currentTimeMillis();
    }
}
