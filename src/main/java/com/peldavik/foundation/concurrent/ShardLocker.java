package com.peldavik.foundation.concurrent;

/**
 * An interface for lock implementations holding a shard lock.
 */
public interface ShardLocker {

  /**
   * Tries to acquire the shard lock referenced by this operation. If the queue
   * is full, an error will be sent back. Otherwise the callback will be invoked
   * immediately or later on.
   */
  void lockShard(ShardedRunnable operation);
}
