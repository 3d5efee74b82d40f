package com.peldavik.metrics;

import java.util.concurrent.atomic.AtomicLongArray;

/**
 * Bucket counts and value sum of one histogram, striped over shards by thread so concurrent
 * recorders rarely contend on one counter. Reads add up the shards.
 */
class ShardedHistogram {

  private final int shardCount;

  /**
   * Per shard: the bucket counts, followed by the sum of the recorded values.
   */
  private final AtomicLongArray[] shards;

  ShardedHistogram(int shardCount) {
    this.shardCount = shardCount;
    this.shards = new AtomicLongArray[shardCount];
  }

  private AtomicLongArray shard(int numberOfBuckets) {
    // Threads whose ids are equal modulo shardCount share a shard; the atomics keep their updates
    // correct.
    int index = (int) (Thread.currentThread().getId() % shardCount);
    AtomicLongArray shard = shards[index];
    if (shard == null) {
      synchronized (this) {
        shard = shards[index];
        if (shard == null) {
          // One slot per bucket plus the sum. The size is fixed by the first caller, so every
          // caller must pass the same numberOfBuckets.
          shard = new AtomicLongArray(numberOfBuckets + 1);
          shards[index] = shard;
        }
      }
    }
    return shard;
  }

  void record(int bucket, int numberOfBuckets, long value) {
    AtomicLongArray shard = shard(numberOfBuckets);
    shard.incrementAndGet(bucket);
    shard.addAndGet(numberOfBuckets, value);
  }

  /**
   * The counts per bucket, summed over the shards.
   */
  long[] getCounts(int numberOfBuckets) {
    long[] counts = new long[numberOfBuckets];
    for (int s = 0; s < shardCount; s++) {
      AtomicLongArray shard;
      synchronized (this) {
        // Read under the lock that publishes new shards. A shard never created contributes
        // nothing.
        shard = shards[s];
      }
      if (shard != null) {
        for (int i = 0; i < numberOfBuckets; i++) {
          counts[i] += shard.get(i);
        }
      }
    }
    return counts;
  }

  long getSum(int numberOfBuckets) {
    long sum = 0;
    for (int s = 0; s < shardCount; s++) {
      AtomicLongArray shard;
      synchronized (this) {
        shard = shards[s];
      }
      if (shard != null) {
        sum += shard.get(numberOfBuckets);
      }
    }
    return sum;
  }
}
