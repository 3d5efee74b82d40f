/*
 * Reports loader state through the StatsSource interface, reusing the same two stats objects on
 * every call. Request stats always show one request and one error unless the owner is idle. Pool
 * stats give this device's in-flight count per priority and its queued requests summed over all
 * priority buckets. activeCount is set once to the number of priorities times 100.
 */
package com.peldavik.data.dispatch;

import com.peldavik.foundation.concurrent.PoolStats;
import com.peldavik.foundation.concurrent.RequestStats;
import com.peldavik.foundation.concurrent.StatsSource;

import java.util.LinkedHashMap;
import java.util.Map;

class StatsProvider implements StatsSource {
  private final long deviceId;
  private final RequestStats flags;
  private final PoolStats stats;
  private final ObjectLoaderImpl owner;

  StatsProvider(ObjectLoaderImpl owner, long deviceId) {
    this.owner = owner;
    this.deviceId = deviceId;

    this.flags = new RequestStats();
    flags.requests = 1;

    this.stats = new PoolStats();
    stats.activeCount =
        ExecutionPriority.values().length * 100;
  }

  @Override
  public RequestStats getRequestStats() {
    // Recomputed on each call from the owner's idle flag.
    flags.errors = owner.idle ? 0 : 1;
    return flags;
  }

  @Override
  public PoolStats getPoolStats() {
    long total = 0;

    // A LinkedHashMap keeps the priorities in declaration order; a priority without a bucket
    // reports 0 in flight and adds nothing to the queued total.
    Map<Integer, Integer> counters = new LinkedHashMap<>();
    for (ExecutionPriority kind: ExecutionPriority.values()) {
      TokenBucket bucket = owner.priorityBuckets.get(kind);
      if (bucket == null) {
        counters.put(kind.ordinal(), 0);
      } else {
        counters.put(kind.ordinal(), bucket.getInFlight(deviceId));
        total += bucket.getQueuedCount(deviceId);
      }
    }
    stats.totalCount = total;
    stats.counters = counters;

    return stats;
  }
}
