package com.peldavik.foundation.concurrent;

import com.peldavik.rpc.ErrorResponses;

/**
 * Thread pool that has a main queue and dynamic shard queues, one per shard
 * key.
 */
public class DynamicShardPool extends WorkerScheduler implements ShardLocker {

  private final ShardRegistry shards;

  /**
   * @param numThreads          number threads to execute task.
   * @param maxSizeOfMainQueue  the maximum queue size in number of tasks.
   * @param pinnedToCore        whether to retry when a shard queue is full.
   * @param name                name of the pool.
   */
  public DynamicShardPool(int numThreads, int maxSizeOfMainQueue, boolean pinnedToCore,
      String name) {
    this(numThreads, maxSizeOfMainQueue, maxSizeOfMainQueue, pinnedToCore, name);
  }

  /**
   * DynamicShardPool constructor with override of default shard queue capacity.
   */
  DynamicShardPool(int numThreads, int maxSizeOfMainQueue, int maxSizeOfShardQueues,
      boolean pinnedToCore, String name) {
    // The main queue size is passed twice; maxSizeOfShardQueues goes only to the shard registry.
    super(numThreads, maxSizeOfMainQueue, maxSizeOfMainQueue, pinnedToCore, name);
    this.shards = new ShardRegistry(maxSizeOfShardQueues, name);
  }

  @Override
  public void shutdown() {
    super.shutdown();
    // Tasks left in shard queues are failed after the workers stop, so no shard remains
    // registered.
    shards.failPending();
    assert shards.size() == 0 : name + " still has dynamic shards " + shards;
  }

  @Override
  public void lockShard(ShardedRunnable runnable) {
    runnable.log("%s:tryLockShard", name);

    // Loops only while the shard queue is full and pinnedToCore allows retrying.
    while (true /* or until successful or failed */) {
      RefCountedOperation operation = acquireShard(runnable.getShardKey());
      // The shard reference is released on both paths, so an idle shard can be removed either way.
      if (!operation.tryEnqueue(runnable, this)) {
        releaseShard(operation);
        return;
      }
      releaseShard(operation);

      // Despite its name, pinnedToCore here decides between retrying and reporting queue full.
      if (!pinnedToCore) {
        // Shard queue is full and retrying is disabled: report the error.
        runnable.deliverError(ErrorResponses.queueFull(getName() + " shard " + runnable.getShardKey()));
        return;
      }

      // Otherwise we should retry.
      ShardExecutor.retriesMetric.increment("pool=" + getName() + ",shard=" + runnable.getShardKey());
      try {
        // Blocks the calling thread between retries; an interrupt ends the loop with an IO error.
        Thread.sleep(ShardExecutor.queueFullWaitDelay.getInMs());
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
        runnable.deliverError(ErrorResponses.ioError(e.getMessage()));
        return;
      }

      // Reset the callback context before retrying.
      ExecutionContext.clear();
    }
  }

  public synchronized boolean hasActiveShards() {
    return shards.hasPendingWork();
  }

  boolean hasDynamicShards() {
    // Counts the main request queue, not the shard registry.
    return requestQueue.size() > 0;
  }

  private RefCountedOperation acquireShard(Object shardKey) {
    // Each acquire adds a reference that releaseShard must drop.
    return shards.getOrCreateShard(shardKey, false);
  }

  private void releaseShard(RefCountedOperation operation) {
    shards.removeIfIdle(operation);
  }

  synchronized int shardCount() {
    return shards.size();
  }

  @Override
  public PoolStats getPoolStats() {
    PoolStats stats = super.getPoolStats();
    // One line per shard description.
    stats.shardNames = String.join("\n", shards.describe());
    return stats;
  }
}
