/*
 * Keeps a registry of value streams keyed by metric name and primary keys. On a timer it refreshes
 * them from a shared MetricsBuffer, then asks every registered consumer to evaluate. select and
 * streamForKeys create a stream the first time a name and key combination is seen and return the
 * same instance afterwards. Each round, whether run by the timer or by evaluateNow, first merges
 * and expires samples in every stream and then runs the consumers, so consumers read streams
 * already refreshed in that round. The stream map, the consumer set and the rounds all synchronize
 * on the engine.
 */
package com.peldavik.monitoring;

import com.google.common.collect.Lists;
import com.peldavik.constants.BooleanConstant;
import com.peldavik.constants.TimeConstant;
import com.peldavik.foundation.Clock;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.monitoring.metrics.MetricsBuffer;
import com.peldavik.metrics.BucketedTimer;
import com.peldavik.metrics.LatencyHistogramMetric;
import com.peldavik.metrics.Metric;
import com.peldavik.proto.Metrics;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

/**
 * This is the EvalEngine service. It hands out value streams for metrics,
 * periodically refreshes them and notifies the registered consumers.
 *
 */
public class EvalEngine implements MetricRegistry {

    private static final TimeConstant INITIAL_DELAY = new TimeConstant("eval.initialDelay", 10, TimeUnit.SECONDS);
    private static final TimeConstant INTERVAL = new TimeConstant("eval.interval", 7, TimeUnit.SECONDS);

    private static final Metric LAST_ROUND_DURATION = new Metric("/monitoring/eval/term_evaluation_duration_last_round",
            Metrics.MetricDescription.Unit.MILLISECONDS, "Duration of last evaluation round");
    private static final LatencyHistogramMetric EVAL_DURATION
            = new LatencyHistogramMetric("/monitoring/eval/term_evaluation_duration",
            "Duration of term evaluation", LatencyHistogramMetric.LATENCY_BOUNDS_MICROS);

    private static final LatencyHistogramMetric DATA_UPDATE_DURATION
            = new LatencyHistogramMetric("/monitoring/eval/data_update_duration",
            "Duration of term evaluation", LatencyHistogramMetric.LATENCY_BOUNDS_MICROS);


    private static final BooleanConstant ENABLE_COLLISION_CHECK = new BooleanConstant(
            "monitoring.enableValueStreamCollisionCheck", true);

    private static final Predicate NON_EMPTY = new NonEmptyPredicate();

    private final Set metricNames;
    private final Set consumers;
    private final Map streamsByKey;
    private final MetricsBuffer registry;

    private final boolean checkCollisions;

    /**
     * Null until start(), so shutdown checks for it and can be called before start.
     */
    private Timer timer; // initialized in start()

    /**
     * Start time of the previous data update, 0 before the first. It is passed to streams so they
     * only merge buffer entries touched since then.
     */
    private long lastUpdateMs;

    /**
     * Volatile so getLastEvalMs can read it without taking the lock held during a round.
     */
    private volatile long lastEvalMs;

    public EvalEngine(MetricsBuffer registry) {
        this.registry = registry;
        // A copy-on-write set, so callers of getMetricNames can iterate it while select adds
        // names; iterators see a snapshot.
        metricNames = new CopyOnWriteArraySet<>();
        consumers = new HashSet<>();
        streamsByKey = new HashMap<>();
        checkCollisions = ENABLE_COLLISION_CHECK.get();
    }

    /** The buffer the pushed metric streams are kept in until they are evaluated. */
    public MetricsBuffer getMetricsBuffer() {
        return registry;
    }

    @Override
    public long getLastEvalMs() {
        return lastEvalMs;
    }

    public void start() {
        timer = new java.util.Timer("evalEng");
        // With the default constants the first round runs 10 seconds after start and then every 7
        // seconds, on the timer's single background thread.
        timer.schedule(new EvalTask(this), INITIAL_DELAY.getInMs(), INTERVAL.getInMs());
    }

    public void shutdown() {
        if (timer != null) {
            timer.cancel();
        }
    }

    /** Refreshes the data streams and notifies consumers, see {@link #getLastEvalMs()}. */
    public void evaluateNow() {
        evaluateRound();
    }

    synchronized final void evaluateRound() {
        // The time is taken before the update, so lastEvalMs marks the start of the round rather
        // than its end.
        long now = Clock.currentTimeMillis();
        updateDataStreams();
        notifyConsumers();
        lastEvalMs = now;
    }

    public Set getMetricNames() {
        return metricNames;
    }

    @Override
    public synchronized AttributeSelection select(String metricName, String... primaryKeys) {
        assert Arrays.asList(primaryKeys).stream().allMatch(NON_EMPTY);
        // The two int hashes are XORed into the key, so distinct name and key combinations can
        // land on one entry. The collision check then throws when the stored stream's name or keys
        // differ from the ones requested.
        long key = metricName.hashCode() ^ Arrays.hashCode(primaryKeys);
        if (!streamsByKey.containsKey(key)) {
            streamsByKey.put(key, new IndexedValueStreamSource(registry, metricName, primaryKeys));
            metricNames.add(metricName);
        }
        ValueStream res = (ValueStream) streamsByKey.get(key);
        if (res == null) {
            Logging.logMessage(Logging.LEVEL_ERROR, this, "Metric %s not found, returning empty stream", metricName);
            return new EmptyMetricStream(metricName);
        }
        if (checkCollisions) {
            res.validateKeys(metricName, primaryKeys);
        }
        return res;
    }

    public synchronized AttributeSelection streamForKeys(String metricName, String[] primaryKeys) {
        assert Arrays.asList(primaryKeys).stream().allMatch(NON_EMPTY);
        // XORing DIRECT_HASH_SEED shifts the key, so the same name and primary keys normally map
        // to a different stream here than the one select returns.
        long key = metricName.hashCode() ^ Arrays.hashCode(primaryKeys) ^ DIRECT_HASH_SEED;
        if (!streamsByKey.containsKey(key)) {
            streamsByKey.put(key, new IndexedValueStreamSource(registry, metricName, primaryKeys));
            metricNames.add(metricName);
        }
        ValueStream res = (ValueStream) streamsByKey.get(key);
        if (res == null) {
            Logging.logMessage(Logging.LEVEL_ERROR, this, "Metric %s not found, returning empty stream", metricName);
            return new EmptyMetricStream(metricName);
        }
        if (checkCollisions) {
            res.validateKeys(metricName, primaryKeys);
        }
        return res;
    }

    private static final int DIRECT_HASH_SEED = new String("direct").hashCode();

    private synchronized void updateDataStreams() {
        long now = Clock.currentTimeMillis();
        // Update data streams
        BucketedTimer timer = DATA_UPDATE_DURATION.startTimer();
        for (IndexedValueStreamSource stream : (Collection<IndexedValueStreamSource>) streamsByKey.values()) {
            // Each stream receives the previous round's start time, and lastUpdateMs only advances
            // after all streams are done. On the first round it is 0, so every buffered entry is
            // merged.
            stream.expireSamples(lastUpdateMs);
        }
        timer.stop();
        lastUpdateMs = now;
    }


    private synchronized void notifyConsumers() {
        // Notify consumers
        BucketedTimer evalTimer = EVAL_DURATION.startTimer();
        for (EvalConsumer consumer : (Set<EvalConsumer>) consumers) {
            try {
                // Throwable is caught per consumer, so a failing consumer is logged and the rest
                // of the round still runs.
                consumer.evaluate();
            } catch (Throwable e) {
                Logging.logError(Logging.LEVEL_ERROR, this,
                        "EvalEngine reported an error while periodically updating consumer " + consumer, e);
            }
        }
        long evalUs = evalTimer.stop();
        // stop() gives microseconds and the metric is declared in milliseconds, so integer
        // division stores 2,500 µs as 2 ms.
        EvalEngine.LAST_ROUND_DURATION.set(evalUs / 1000);
    }

    public synchronized Collection getConsumers() {
        // Returns a copy, so callers can iterate it while consumers are added or removed.
        return Lists.newArrayList(consumers);
    }

    public synchronized void describeConsumer(StringBuilder sb, EvalConsumer trsd) {
        trsd.appendHtml(sb);
    }

    @Override
    public synchronized void addConsumer(EvalConsumer consumer) {
        consumers.add(consumer);
    }

    @Override
    public synchronized void removeConsumer(EvalConsumer consumer) {
        consumers.remove(consumer);
    }

}
