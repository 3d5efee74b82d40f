/*
 * Samples JVM health on a thread that wakes every scheduleInterval and publishes the results to
 * static metric objects. Each wake-up records how far the sleep missed its target and then calls
 * the optional SampleListener. When at least sampleIntervalGc has passed, it sums collector times
 * through collectGcTime and updates the GC and safepoint gauges, and once per pctWindow it updates
 * the GC time ratio. When at least sampleIntervalMemory has passed, it publishes heap, non-heap
 * and buffer-pool usage. The timing and last-seen fields are read and written only by run and
 * collectGcTime.
 */
package com.peldavik.health;

import static com.peldavik.proto.Metrics.MetricDescription.Unit.BYTES;
import static com.peldavik.proto.Metrics.MetricDescription.Unit.MILLISECONDS;
import static com.peldavik.proto.Metrics.MetricDescription.Unit.NO_UNIT;

import com.peldavik.constants.TimeConstant;
import com.peldavik.foundation.FatalErrorHandler;
import com.peldavik.metrics.Counter3;
import com.peldavik.metrics.ErrorEvent;
import com.peldavik.metrics.Gauge3;
import com.peldavik.metrics.Histogram;
import com.peldavik.metrics.LatencyHistogramMetric;
import com.peldavik.metrics.Metric;
import com.peldavik.health.metrics.Tags;

import java.lang.management.BufferPoolMXBean;
import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.nio.charset.Charset;
import java.util.Collection;
import java.util.concurrent.TimeUnit;

public class GcMetricsThread extends Thread {
    // GC stalls
    // How much time was spent in GC?
    private final static Gauge3 gcTime =
        new Gauge3("/gc/time", MILLISECONDS, "Total time spent in GC");
    /**
     * Holds a ratio of GC milliseconds to wall milliseconds and is not multiplied by 100, so 600
     * ms of GC over a 60000 ms window is stored as 0.01.
     */
    private final static Metric gcPercentage =
        new Metric("/gc/percentage", NO_UNIT,
        "Percentage of time spent in GC during last window");

    // max = 2 minutes
    private final static long gcTimeBuckets[] =
        new long[] { 0, 10, 20, 30, 40, 50, 100, 200, 300, 400, 500, 800,
        1000, 2000, 3000, 4000, 5000, 7000, 8000, 9000, 10000, 15000, 20000,
        25000, 30000, 40000, 50000, 60000, 120000};
    /**
     * Records the average pause per young collection since the previous sample, using
     * gcTimeBuckets, whose top bound is 120000 ms.
     */
    private final static Histogram youngGcTime =
        new Histogram("/gc/time_young", "GC time young", gcTimeBuckets,
        MILLISECONDS);
    private final static Histogram oldGcTime =
        new Histogram("/gc/time_old", "GC time old", gcTimeBuckets,
        MILLISECONDS);

    /**
     * Receives microseconds: the absolute gap between the requested sleep and the measured one.
     */
    private static final LatencyHistogramMetric schedulingDelay =
        new LatencyHistogramMetric("/jvm/scheduling_delay",
                "Absolute scheduling delay for a test thread that is scheduled to wake up every 500ms",
            LatencyHistogramMetric.COMPACT_BOUNDS_MICROS);

    private final static Gauge3 safepointTotalTime = new Gauge3(
        "/jvm/gc/safepoint_total_time", MILLISECONDS, "GC total safepoint time");
    private final static Gauge3 safepointCount = new Gauge3(
        "/jvm/gc/safepoint_count", NO_UNIT, "GC total safepoint count");

    /**
     * Incremented when the sleep misses by a whole interval or more; with 500 ms, an actual sleep
     * of 1000 ms or longer counts.
     */
    private final static Counter3 schedulingDeadlineExceeded =
        new Counter3("/jvm/scheduling_deadline_exceeded", NO_UNIT, "Number of times thread was not scheduled");


    public final static Gauge3 heapUsed =
        new Gauge3("/jvm/memory/heap_used", BYTES, "Heap memory used");
    /**
     * The memory sampler only raises this gauge, comparing each reading against its current value.
     */
    public final static Gauge3 heapUsedMax =
        new Gauge3("/jvm/memory/heap_used_max", BYTES, "Max. observed heap memory used");
    private final static Gauge3 nonHeapUsed =
        new Gauge3("/jvm/memory/nonheap_used", BYTES, "Non-heap memory used");
    private final static Gauge3 heapCommitted =
        new Gauge3("/jvm/memory/heap_committed", BYTES, "Heap memory commited");
    private final static Gauge3 nonHeapCommitted =
        new Gauge3("/jvm/memory/nonheap_committed", BYTES,
        "Non-heap memory commited");
    public final static Gauge3 heapMax =
        new Gauge3("/jvm/memory/heap_max", BYTES, "Heap memory max");
    private final static Gauge3 nonHeapMax =
        new Gauge3("/jvm/memory/nonheap_max", BYTES, "Non-heap memory max");

    private final static Metric poolUsed = new Metric("/jvm/memory/pool_used",
        BYTES, "Memory pool usage");
    /**
     * Kept per pool tag and only raised, in the same way as heapUsedMax.
     */
    private final static Metric poolUsedMax = new Metric(
        "/jvm/memory/pool_used_max", BYTES, "Max. observed memory pool usage");
    private final static Metric poolTotal = new Metric("/jvm/memory/pool_total",
        BYTES, "Memory pool total capacity");

    private final static Gauge3 runtimeMax =
        new Gauge3("/jvm/memory/runtime_max", BYTES,
        "Runtime max memory capacity");

    private final static ErrorEvent defaultCharset =
        new ErrorEvent("/jvm/default/charset", "JVM default charset: Charset.defaultCharset().displayName()");

    private final SampleListener sampleListener;

    /**
     * Interval at which the thread wakes up.
     */
    private final static TimeConstant scheduleInterval =
        new TimeConstant("gc_metrics.schedule_interval", 500, TimeUnit.MILLISECONDS);

    /**
     * Interval at which GC time is aggregated.
     */
    private final static TimeConstant sampleIntervalGc =
        new TimeConstant("gc_metrics.sample_interval_gc", 5, TimeUnit.SECONDS);
    /**
     * Memory gauges refresh at most this often, independently of the GC cadence.
     */
    private final static TimeConstant sampleIntervalMemory =
        new TimeConstant("gc_metrics.sample_interval_memory", 30, TimeUnit.SECONDS);
    /**
     * Window for the GC percentage. Must be a multiple of
     * {@code sampleIntervalGc}.
     */
    private final static TimeConstant pctWindow =
        new TimeConstant("gc_metrics.pct_window", 60, TimeUnit.SECONDS);
    
    /**
     * Wall-clock start of the current ratio window; while it is zero, the next GC sample only
     * opens the window.
     */
    private long gcWindowStartTime;
    private long memorySampleTime;
    /**
     * This field and memorySampleTime start at zero, so the first wake-up passes both interval
     * checks.
     */
    private long lastSampleTime;
    private long gcWindowStartGcTime;
    /**
     * These hold the cumulative time and count last seen for each G1 collector, so totals can be
     * turned into per-collection averages.
     */
    private long lastYoungGcTime;
    private long lastOldGcTime;
    private long lastYoungGcCount;
    private long lastOldGcCount;
    /**
     * Raw collections; their elements are cast to the bean type inside the loops.
     */
    private final Collection gcBeans;
    private final Collection bufferPoolBeans;
    private final MemoryMXBean memoryBean;
    private final SafepointStats safepointStats;

    public GcMetricsThread() {
        this(null);
    }
    
    public GcMetricsThread(SampleListener sampleListener) {
        super("GCStatExp");
        this.sampleListener = sampleListener;
        // Set before start so that any exception escaping run reaches this handler.
        setUncaughtExceptionHandler(FatalErrorHandler.getHandler());
        // A daemon thread does not keep the JVM alive when other threads finish.
        setDaemon(true);
        gcBeans = ManagementFactory.getGarbageCollectorMXBeans();
        memoryBean = ManagementFactory.getMemoryMXBean();
        bufferPoolBeans = ManagementFactory.getPlatformMXBeans(BufferPoolMXBean.class);
        safepointStats = new SafepointStats();

        // With the defaults, 60000 % 5000 is 0 and the check passes; a 7 s GC interval would leave
        // 4000 and be reported.
        if (pctWindow.getInMs() % sampleIntervalGc.getInMs() > 0) {
            FatalErrorHandler.handle(new IllegalArgumentException(
                    "gc_metrics.pct_window must be a multiple of gc_metrics.sample_interval_gc"));
        }
        // Published once at construction and never refreshed.
        runtimeMax.set(Runtime.getRuntime().maxMemory());
        defaultCharset.set(Charset.defaultCharset().displayName());
    }

    @Override
    public void run() {
        // With the defaults, 60000 / 5000 gives 12 GC samples per window.
        int samplesPerWindow = (int) (pctWindow.getInMs() / sampleIntervalGc.getInMs());
        final long schedulingIntervalMs = scheduleInterval.getInMs();
        // Expected sleep in microseconds, 500000 with the default interval.
        final long deltaUs = schedulingIntervalMs * 1000L;
        int samplesSinceWindow = 0;
        while (true) {
            final long startNanos = System.nanoTime();
            try {
                Thread.sleep(schedulingIntervalMs);
            } catch (InterruptedException e) {
                // An interrupt ends the loop, and with it the thread.
                return;
            }
            final long deltaN = System.nanoTime() - startNanos;
            final long deltaActualUs = Math.abs(deltaN) / 1000L;
            // Trace: a 620 ms sleep gives 620000 - 500000 = 120000 µs; waking early at 490 ms
            // still gives a positive 10000 µs.
            final long delaUs = Math.abs(deltaUs - deltaActualUs);
            schedulingDelay.record(delaUs, new String[0]);

            if (delaUs >= deltaUs) {
                schedulingDeadlineExceeded.increment();
            }

            if (sampleListener != null) {
                // Called on every wake-up, before the slower interval checks.
                sampleListener.onSample();
            }

            // Sample intervals use wall-clock time, while the sleep measurement uses nanoTime.
            long current = System.currentTimeMillis();
            if (current - lastSampleTime >= sampleIntervalGc.getInMs()) {
                long gcTimeTotal = collectGcTime();
                /*
                 * Calculate GC percentage over the last GC window.
                 */

                if (gcWindowStartTime > 0) {
                    // Cumulative GC time since JVM start; it is not set on the first sample, which
                    // only opens the window.
                    gcTime.set(gcTimeTotal);

                    // The ratio is refreshed only after samplesPerWindow samples, about 60 s with
                    // the defaults.
                    if (++samplesSinceWindow >= samplesPerWindow) {
                        samplesSinceWindow = 0;
                        // Trace: a total that grew from 1200 to 1800 ms over 60000 ms gives 600 /
                        // 60000 = 0.01.
                        gcPercentage.set(((double) (gcTimeTotal - gcWindowStartGcTime))
                                / (current - gcWindowStartTime));
                        gcWindowStartTime = current;
                        gcWindowStartGcTime = gcTimeTotal;
                    }
                } else {
                    // cold start init window
                    gcWindowStartTime = current;
                    gcWindowStartGcTime = gcTimeTotal;
                }

                // Intervals are measured from this actual wake-up, so a late wake-up pushes the
                // next sample back.
                lastSampleTime = current;

                // Safepoint figures are refreshed at the GC cadence, not on every wake-up.
                safepointTotalTime.set(safepointStats.getTotalTime());
                safepointCount.set(safepointStats.getCount());                    
            }

            // The memory check uses the same current value as the GC check, so both can fire on
            // the same wake-up.
            if (current - memorySampleTime >= sampleIntervalMemory.getInMs()) {
                /*
                 * Publish all memory-related stats. Happens as last operation
                 * within the run() loop.
                 */
                final long usedHeap = memoryBean.getHeapMemoryUsage().getUsed();
                heapUsed.set(usedHeap);
                if (usedHeap > heapUsedMax.get()) {
                    heapUsedMax.set(usedHeap);
                }
                nonHeapUsed.set(memoryBean.getNonHeapMemoryUsage().getUsed());
                heapCommitted.set(memoryBean.getHeapMemoryUsage().getCommitted());
                nonHeapCommitted.set(memoryBean.getNonHeapMemoryUsage().getCommitted());
                heapMax.set(memoryBean.getHeapMemoryUsage().getMax());
                nonHeapMax.set(memoryBean.getNonHeapMemoryUsage().getMax());

                for (Object bp : bufferPoolBeans) {
                    BufferPoolMXBean pool = (BufferPoolMXBean) bp;
                    // Each buffer pool gets its own series, tagged as name=<pool name>.
                    String tags = Tags.normalize("name=" + pool.getName());
                    final long memUsed =  pool.getMemoryUsed();
                    poolUsed.set(tags, memUsed);
                    if (memUsed > poolUsedMax.get(tags)) {
                        poolUsedMax.set(tags, memUsed);
                    }
                    poolTotal.set(tags, pool.getTotalCapacity());
                }
                memorySampleTime = current;
            }
        }
    }

    /**
     * Returns the summed collection time of every collector reporting a defined count, and records
     * average pause histograms for the two G1 collectors.
     */
    private long collectGcTime() {
        long gcTimeTotal = 0L;

        for (Object bea : gcBeans) {
            GarbageCollectorMXBean gcbean = (GarbageCollectorMXBean) bea;
            // collection count is -1 if undefined for this collector
            long cc = gcbean.getCollectionCount();
            // A count of -1 means the collector is skipped entirely, including the G1 name checks
            // below.
            if (cc >= 0) {
                final long collectionTime = gcbean.getCollectionTime();
                gcTimeTotal += collectionTime;

            if (gcbean.getName().contains("G1 Young Generation")) {
                // On the first call the last-seen count is zero, so the first recorded value
                // averages every collection since JVM start.
                final long diff = (cc - lastYoungGcCount);
                if (diff > 0) {
                    // Trace: time going from 300 to 420 ms while the count goes from 10 to 13
                    // records 120 / 3 = 40 ms.
                    youngGcTime.record((collectionTime - lastYoungGcTime) / diff);
                }
                lastYoungGcTime = collectionTime;
                lastYoungGcCount = cc;
            } else if (gcbean.getName().contains("G1 Old Generation")) {
                final long diff = (cc - lastOldGcCount);
                if (diff > 0) {
                    oldGcTime.record((collectionTime - lastOldGcTime) / diff);
                }
                lastOldGcTime = collectionTime;
                lastOldGcCount = cc;
            }
            }
        }

        // The sum includes collectors other than the two G1 ones, as long as their count is
        // defined.
        return gcTimeTotal;
    }
}
