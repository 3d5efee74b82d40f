/*
 * Pools direct ByteBuffers in fixed size buckets so callers can reuse them instead of allocating
 * each time. create scales the per-bucket base counts to the direct memory available at that
 * moment, and the constructor turns them into per-bucket limits, free stacks and counters.
 * allocate picks the smallest bucket that fits, pops a pooled buffer or allocates a new one, and
 * wraps it in a ReusableBuffer tied to this pool. release clears the buffer and pushes it back
 * while the bucket is below its limit, and frees it otherwise. All counters are atomic or
 * LongAdder based, so allocate and release can run on many threads without locks.
 */
package com.peldavik.foundation.buffer;

import com.peldavik.constants.DoubleConstant;
import com.peldavik.foundation.MemoryInfo;
import com.peldavik.foundation.concurrent.LockFreeStack;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.metrics.Counter;
import com.peldavik.metrics.Gauge;
import com.peldavik.metrics.GaugeMetric;
import com.peldavik.proto.Metrics.MetricDescription.Unit;
import com.peldavik.util.UnitFormatter;

import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.LongAdder;

/**
 * A simple and low overhead buffer pool implementation.
 * <p>
 * This class only computes how much memory is available at the time it is
 * created.
 */
public final class BucketedBufferPool implements BufferPoolBackend {
  /**
   * Each bucket gets one in-use counter from this family, labelled with the bucket's size.
   */
  private static final GaugeMetric inUseMetricFamily = new GaugeMetric(
      "/buffer_pool/byte_buffer_in_use", Unit.NO_UNIT,
      "Number of byte buffers shared by size that are currently in use");
  private static final Gauge maxSizeGauge = new Gauge("/buffers/max_size",
      Unit.BYTES, "Maximum size of the buffer pool");

  /*
   * Fraction of the available direct memory that the scaled pool may occupy.
   */
  private static final DoubleConstant safetyFactor = new DoubleConstant(
      "buffers.globalDirectLimitSafetyFactor", 0.9);

  /**
   * Bucket sizes in bytes, in ascending order; the first-fit scans in allocate,
   * getFittingOrLargestBucketSize and getPoolSizeForBufferSize rely on this order.
   */
  public static final int[] defaultBucketSizes = new int[] {
      512,
      8 * 1024,
      17 * 1000,
      34 * 1000,
      65536, // 64KB
      128 * 1024, // 128KB
      512 * 1024, // 512KB
      8 * 1024 * 1024, // 8MB
      64 * 1024 * 1024 } // 64MB
      ;

  /**
   * Base number of pooled buffers per bucket, index-aligned with defaultBucketSizes; the array is
   * shared and BufferPool.configureForBasicRpc overwrites one entry.
   */
  public static final int[] defaultBucketCounts = new int[] { 20000, 5000, 1000,
      1000, 200, 100, 20, 180, 5 };

  private final BufferAllocator allocator;

  private final LockFreeStack[] freeLists;
  private final int[] bucketSizes;
  private final Counter[] inUseCounters;
  /**
   * Number of buffers on each free list. release reserves a slot before pushing and allocate
   * decrements after popping, so the count can briefly run ahead of the stack.
   */
  final AtomicInteger[] pooledCounts;
  final LongAdder[] requestCounts;
  final LongAdder[] createCounts;
  final LongAdder[] deleteCounts;
  /**
   * Maximum number of pooled buffers per bucket: the base count times the scale factor, truncated
   * to int.
   */
  final int[] bucketLimits;
  /**
   * One incrementer per bucket, capped at that bucket's limit; release uses it to reserve a
   * free-list slot atomically.
   */
  private final BoundedIncrementer[] incrementers;

  private static final String poolStatsFormat = "%9d:      poolSize = %5d (of %5d)    numRequests = %9d    creates = %9d   deletes = %9d   inUse = %9d%n";
  private static final String unpooledStatsFormat = ">%8d:      unpooled                       numRequests = %9d    creates = %9d   deletes = %9d%n";

  /**
   * The first array is used as the bucket byte sizes and the third as the base counts, which is
   * the order create passes them in; both must have the same length.
   */
  BucketedBufferPool(int[] bufferCounts, double scale, int[] bufferSizes,
      BufferAllocator allocator) {
    assert (bufferCounts.length == bufferSizes.length);
    this.allocator = allocator;
    this.inUseCounters = new Counter[bufferCounts.length];
    for (int i = 0; i < bufferCounts.length; i++) {
      inUseCounters[i] = inUseMetricFamily
          .counter("size=" + bufferCounts[i]);
    }
    this.bucketSizes = bufferCounts;
    long size = 0;
    bucketLimits = new int[bufferCounts.length];
    for (int i = 0; i < bufferCounts.length; i++) {
      // Example: a base count of 20000 with scale 1.8 gives a limit of 36000 buffers.
      bucketLimits[i] = (int) (bufferSizes[i] * scale);
      // This is the total number of bytes the pool may hold at its full limits, published through
      // the max-size gauge. Long arithmetic keeps products such as 64 MiB times several hundred
      // from overflowing.
      size += (long) bucketLimits[i] * (long) bufferCounts[i];
    }
    maxSizeGauge.set(size);
    freeLists = new LockFreeStack[bufferCounts.length];
    pooledCounts = new AtomicInteger[bufferCounts.length];
    incrementers = new BoundedIncrementer[bufferCounts.length];
    for (int i = 0; i < bufferCounts.length; i++) {
      incrementers[i] = new BoundedIncrementer(bucketLimits[i]);
      freeLists[i] = new LockFreeStack();
      pooledCounts[i] = new AtomicInteger(0);
    }
    // The extra last slot counts unpooled allocations.
    this.createCounts = new LongAdder[bucketSizes.length + 1];
    this.requestCounts = new LongAdder[bucketSizes.length + 1];
    this.deleteCounts = new LongAdder[bucketSizes.length + 1];
    for(int i = 0; i < bucketSizes.length+1; i++) {
      createCounts[i] = new LongAdder();
      requestCounts[i] = new LongAdder();
      deleteCounts[i] = new LongAdder();
    }
  }

  /**
   * Returns the first bucket size that is at least the hint, or the largest bucket when none is.
   * With the defaults, a hint of 600 gives 8192 and a hint of 100 MB gives 64 MiB.
   */
  @Override
  public int getFittingOrLargestBucketSize(int hintBufferSize) {
    for (final int bucketSize : bucketSizes) {
      if (hintBufferSize <= bucketSize) {
        return bucketSize;
      }
    }
    return bucketSizes[bucketSizes.length - 1];
  }

  @Override
  public ReusableBuffer allocate(int capacity) {
    try {
      // First fit over ascending sizes picks the smallest bucket that holds the request; for
      // example, 9000 bytes lands in the 17000-byte bucket.
      for (int idx = 0; idx < bucketSizes.length; idx++) {
        if (capacity <= bucketSizes[idx]) {
          inUseCounters[idx].increment();
          // A null pop means the free list is empty, so a new buffer of the full bucket size is
          // allocated and counted as a create. Otherwise the pooled buffer is used and the
          // bucket's pooled count is lowered.
          ByteBuffer result = (ByteBuffer) freeLists[idx].pop();
          if (result == null) {
            result = allocator.allocate(bucketSizes[idx]);
            createCounts[idx].increment();
          } else {
            pooledCounts[idx].decrementAndGet();
          }
          requestCounts[idx].increment();
          // release clears every buffer it pools, so both fresh and pooled buffers start at
          // position 0 with the limit at full bucket capacity.
          assert (result.position() == 0);
          assert (result.limit() == result.capacity());
          assert (result.limit() == bucketSizes[idx]);
          // The wrapper carries the requested capacity while the backing buffer keeps the bucket
          // size; release matches that backing capacity against the bucket sizes.
          return new ReusableBuffer(result, capacity, this);
        }
      }
      // With assertions disabled, requests above the largest bucket fall through to a direct
      // allocation of the exact size. These are counted in the extra last slot and never pooled.
      assert false : "Unpooled buffer allocations (" + capacity + "b) are not supported anymore!";
      this.createCounts[this.createCounts.length-1].increment();
      this.requestCounts[this.requestCounts.length-1].increment();
      ByteBuffer result = allocator.allocate(capacity);
      return new ReusableBuffer(result, capacity, this);
    } catch (OutOfMemoryError ex) {
      // Prints the per-bucket statistics before rethrowing, so an out-of-memory failure shows how
      // full each bucket was.
      System.out.println(this.toString());
      throw ex;
    }
  }

  @Override
  public void release(ReusableBuffer buffer) {
    assert (buffer.viewParent == null);
    ByteBuffer bb = buffer.getParent();
    // Clearing resets position and limit so the asserts in allocate hold when this buffer is
    // handed out again.
    bb.clear();
    for (int idx = 0; idx < bucketSizes.length; idx++) {
      // Buckets are matched by exact capacity. A buffer whose capacity matches no bucket, such as
      // an unpooled one, falls through and is freed.
      if (bb.capacity() == bucketSizes[idx]) {
        inUseCounters[idx].decrement();
        // The bounded incrementer raises the count only while it is below the limit, and
        // getAndUpdate returns the prior value, so the check and the reservation happen in one
        // atomic step. For example, with limit 3 and count 3 the count stays 3, 3 is not below 3,
        // and the buffer is freed.
        if (pooledCounts[idx].getAndUpdate(incrementers[idx]) < bucketLimits[idx]) {
          freeLists[idx].push(bb);
        } else {
          deleteCounts[idx].increment();
          allocator.free(bb);
        }
        return;
      }
    }
    this.deleteCounts[this.deleteCounts.length-1].increment();
    allocator.free(bb);
  }

  @Override
  public String toString() {
    StringBuilder result = new StringBuilder();

    // Writes one line per bucket with its pooled count, limit, requests, creates, deletes and
    // in-use count. A final line for the unpooled slot is labelled with the largest bucket size.
    for (int idx = 0; idx < bucketSizes.length; idx++) {
      result.append(
          String.format(poolStatsFormat, bucketSizes[idx],
              pooledCounts[idx].get(),
              bucketLimits[idx],
              requestCounts[idx].longValue(),
              createCounts[idx].longValue(),
              deleteCounts[idx].longValue(),
              inUseCounters[idx].getSum()));
    }
    result.append(String.format(unpooledStatsFormat,
        bucketSizes[bucketSizes.length - 1],
        requestCounts[requestCounts.length-1].longValue(),
        createCounts[createCounts.length-1].longValue(),
        deleteCounts[deleteCounts.length-1].longValue()));
    return result.toString();
  }

  /**
   * Returns bucket size times limit for the first bucket that fits; for example, 512 bytes with
   * limit 20000 gives 10240000. Sizes above the largest bucket give 0.
   */
  @Override
  public long getPoolSizeForBufferSize(long bufferSize) {
    for (int idx = 0; idx < bucketSizes.length; idx++) {
      if (bufferSize <= bucketSizes[idx]) {
        return  (long) bucketSizes[idx] * bucketLimits[idx];
      }
    }
    return 0;
  }

  /**
   * Only pooled allocations and releases move these counters, so unpooled buffers do not affect
   * the result.
   */
  @Override
  public boolean areAllBuffersFreed() {
    long inUse = 0L;
    for (int idx = 0; idx < inUseCounters.length; idx++) {
      inUse += inUseCounters[idx].getSum();
    }
    return inUse == 0L;
  }

  static double computeScaleFactor(long directMemoryAvailable,
      int[] bufferSizes, int[] bufferCounts) {
    long minSize = 0;
    long size8MB = 0;
    for(int i = 0; i < bufferSizes.length; i++) {
      minSize += (long) bufferSizes[i] * bufferCounts[i];
      // The 8 MiB bucket's total is tracked only for the log line below.
      if (bufferSizes[i] == 8*1024*1024)
        size8MB = (long) bufferSizes[i] * bufferCounts[i];
    }
    // The scale is the safety factor (default 0.9) times available direct memory, divided by the
    // total at base counts, and never below 1. For example, 2000 MB available over a 1000 MB base
    // total gives 1.8, while 1000 MB available gives 0.9, which is raised to 1.
    double scale = Math.max(safetyFactor.get() * directMemoryAvailable / minSize, 1);
    // A scale of exactly 1 means the safety-adjusted memory does not exceed the base total, so the
    // pool runs at base counts.
    if (scale == 1.0) {
      Logging.logMessage(Logging.LEVEL_INFO, BucketedBufferPool.class, "The available direct memory (%s) is smaller or to close to the minimum size (%s), please increase MAX_BUFFER_<servicetype> to not risk out-of-memory events", 
        UnitFormatter.formatBinaryBytes(directMemoryAvailable), UnitFormatter.formatBinaryBytes(minSize));
    }
    Logging.logMessage(Logging.LEVEL_INFO, BucketedBufferPool.class, "Buffer pool scaled to minimum size %s (%s of 8MB buffers), maximum size %s (%s of 8MB buffers), direct memory limit %s", 
      UnitFormatter.formatBinaryBytes(minSize), UnitFormatter.formatBinaryBytes(size8MB), 
      UnitFormatter.formatBinaryBytes((long) (minSize * scale)), UnitFormatter.formatBinaryBytes((long) (size8MB * scale)), 
      UnitFormatter.formatBinaryBytes(directMemoryAvailable));
    return scale;
  }

  /**
   * Synchronized, so only one pool creation reads available memory and sets the gauge at a time.
   */
  static synchronized BucketedBufferPool create(int[] bufferSizes, int[] bufferCounts,
      BufferAllocator allocator) {
    double scale = computeScaleFactor(MemoryInfo.getAvailableDirectMemory(),
        bufferSizes, bufferCounts);
    return new BucketedBufferPool(bufferSizes, scale, bufferCounts, allocator);
  }

  /**
   * Uses the shared default arrays, so any change made to defaultBucketCounts beforehand is picked
   * up.
   */
  static BucketedBufferPool createDefault() {
    return BucketedBufferPool.create(defaultBucketSizes, defaultBucketCounts,
        new DefaultBufferAllocator());
  }

  /**
   * Frees only buffers sitting in the free lists; buffers still held by callers are left alone.
   */
  @Override
  public void shutdown() {
    for (int idx = 0; idx < freeLists.length; idx++) {
      ByteBuffer element = (ByteBuffer)freeLists[idx].pop();
      while (element != null) {
        allocator.free(element);
        element = (ByteBuffer)freeLists[idx].pop();
      }
    }
  }
}
