/*
 * Spreads tasks over a fixed list of thread pool schedulers by hashing each task's key, so equal
 * keys always reach the same pool. Start, shutdown and interceptor changes fan out to every pool.
 * hasPending, size and cancelTasks combine the answers of all pools.
 */
package com.peldavik.foundation.concurrent;

import com.google.common.base.Strings;
import com.peldavik.proto.RPC.RPCHeader.ErrorResponse;

import java.util.List;

/**
 * This partition executor routes items that have an equal queue key to the same
 * underlying partition.
 */
public class HashPartitionedExecutor implements PartitionedExecutor {

  private final List<ThreadPoolScheduler> pools;

  private final String name;
  /**
   * Cached at construction, and the list must be non-empty, because partitionIndex takes the
   * remainder by this count.
   */
  private final int poolCount;

  HashPartitionedExecutor(String name, List<ThreadPoolScheduler> pools) {
    this.name = name;
    this.pools = pools;
    this.poolCount = pools.size();
  }

  @Override
  public String getName() {
    return name;
  }

  @Override
  public void start() {
    for (ThreadPoolScheduler pool : pools) {
      pool.start();
    }
  }

  @Override
  public void shutdown() {
    for (ThreadPoolScheduler pool : pools) {
      pool.shutdown();
    }
  }

  @Override
  public Cancellable submit(AbstractRpcTask task) {
    return pools.get(partitionIndex(task.getKey())).submit(task);
  }

  @Override
  public boolean hasPending() {
    // The loop stops at the first pool that reports pending work.
    for (ThreadPoolScheduler pool : pools) {
      if (pool.hasPending()) {
        return true;
      }
    }
    return false;
  }

  @Override
  public int cancelTasks(long count, ErrorResponse errorResponse) {
    int numTasksCanceled = 0;
    for (ThreadPoolScheduler pool : pools) {
      // Each pool receives the same count, so the total returned can exceed count.
      numTasksCanceled += pool.cancelTasks(count, errorResponse);
    }
    return numTasksCanceled;
  }

  @Override
  public int size() {
    int retval = 0;
    for (ThreadPoolScheduler pool : pools) {
      retval += pool.size();
    }
    return retval;
  }

  @Override
  public void addInterceptor(ExecutionQueue interceptor) {
    for (ThreadPoolScheduler pool : pools) {
      pool.addInterceptor(interceptor);
    }
  }

  @Override
  public void removeInterceptor(ExecutionQueue interceptor) {
    for (ThreadPoolScheduler pool : pools) {
      pool.removeInterceptor(interceptor);
    }
  }

  private int partitionIndex(String key) {
    if (Strings.isNullOrEmpty(key)) {
      // Tasks without a key go to the first partition.
      return 0;
    }
    // The remainder is taken before abs, which keeps the index within 0 to poolCount-1 for every
    // hash. For example, a hash of -7 with 3 pools gives -7 % 3 = -1, so index 1.
    return Math.abs(key.hashCode() % poolCount);
  }
}
