package com.peldavik.metrics;

import com.peldavik.foundation.Clock;
import com.peldavik.proto.Metrics.CounterMap;
import com.peldavik.proto.Metrics.MetricDescription.Unit;
import com.peldavik.proto.Metrics.MetricDescription.ValueType;
import com.peldavik.proto.Metrics.ValueSample;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Counts recorded values in buckets, per qualifier. A bucket is labeled with its lower bound: a
 * value goes to the bucket of the largest bound not above it (values below the first bound count
 * in the first bucket). Reported as a {@link CounterMap} sample per qualifier.
 */
public class Histogram extends AbstractMetric {

  /**
   * Byte sizes from 0 up to 64 MiB.
   */
  public static final long[] DEFAULT_BOUNDS = { 0L, 512L, 4096L, 8192L, 16384L, 32768L, 65536L,
      131072L, 262144L, 524288L, 1048576L, 2097152L, 4194304L, 8388608L, 16777216L, 33554432L,
      67108864L };

  private static final int SHARD_COUNT = 8;

  private final long[] bounds;

  /**
   * Keyed by the comma-joined qualifiers; "" is the unqualified histogram.
   */
  private final Map<String, ShardedHistogram> histograms = new ConcurrentHashMap<>();

  private final ShardedHistogramFactory factory = new ShardedHistogramFactory(SHARD_COUNT);

  public Histogram(String name, String helpText, long[] bucketBounds, Unit unit) {
    super(name, ValueType.COUNTER_MAP, unit, helpText);
    // Copied so that later changes to the caller's array cannot move buckets. Bounds must be
    // ascending for binarySearch.
    this.bounds = bucketBounds.clone();
  }

  /**
   * Index of the bucket the value falls in.
   */
  int bucketOf(long value) {
    // With DEFAULT_BOUNDS, 512 matches index 1. 1000 gives -3, so bucket 1. -5 gives -1, which is
    // clamped to 0.
    int index = Arrays.binarySearch(bounds, value);
    if (index >= 0) {
      return index;
    }
    // -(insertion point) - 1: the bucket is the one before the insertion point.
    return Math.max(0, -index - 2);
  }

  public void record(long value) {
    record(value, new String[] {});
  }

  public void record(long value, String... qualifiers) {
    // Qualifiers are comma-joined, so no qualifiers and [""] both map to the unqualified
    // histogram.
    histograms.computeIfAbsent(String.join(",", qualifiers), factory)
        .record(bucketOf(value), bounds.length, value);
  }

  /**
   * A channel recording into this histogram under the given labels.
   */
  public ByteBufferChannel forLabels(String... labels) {
    // The histogram is looked up for every value, so the channel keeps recording after
    // clearSamples or remove.
    return value -> record(value, labels);
  }

  /**
   * Drops the counts recorded under the given qualifiers.
   */
  public void remove(String... qualifiers) {
    histograms.remove(String.join(",", qualifiers));
  }

  @Override
  public List<ValueSample> getSamples() {
    long now = Clock.currentTimeMillis();
    List<ValueSample> samples = new ArrayList<>();
    for (Map.Entry<String, ShardedHistogram> entry : histograms.entrySet()) {
      // Counts and sum are read separately, so a value recorded in between may appear in one and
      // not the other.
      long[] counts = entry.getValue().getCounts(bounds.length);
      CounterMap.Builder counterMap = CounterMap.newBuilder();
      long total = 0;
      for (int i = 0; i < bounds.length; i++) {
        counterMap.addEntryLabelDefinition(bounds[i]);
        counterMap.addEntry(CounterMap.Entry.newBuilder().setLabel(bounds[i]).setCount(counts[i]));
        total += counts[i];
      }
      counterMap.setSampleCount(total).setSampleSum(entry.getValue().getSum(bounds.length));
      ValueSample.Builder sample = ValueSample.newBuilder().setCounterMap(counterMap)
          .setTimestampMillis(now);
      if (!entry.getKey().isEmpty()) {
        // Splitting restores the qualifiers, but a qualifier holding a comma comes back as
        // several, and trailing empty ones are dropped.
        sample.addAllQualifier(Arrays.asList(entry.getKey().split(",")));
      }
      samples.add(sample.build());
    }
    return samples;
  }

  @Override
  protected void clearSamples() {
    histograms.clear();
  }
}
