package com.peldavik.foundation.concurrent;

import com.peldavik.proto.RPC;
import com.peldavik.rpc.ErrorResponses;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The dynamic shards of a pool, by shard key. A shard stays registered while it is referenced
 * (owned or backlogged runnables).
 */
class ShardRegistry {

  private final int shardQueueCapacity;
  private final String name;
  /**
   * Guarded by this registry's monitor; every access holds it.
   */
  private final Map<Object, RefCountedOperation> shards = new HashMap<>();

  ShardRegistry(int shardQueueCapacity, String name) {
    this.shardQueueCapacity = shardQueueCapacity;
    this.name = name;
  }

  /**
   * Under the lock, two callers with the same key always get the same shard. blocking only applies
   * when the shard is created here.
   */
  synchronized RefCountedOperation getOrCreateShard(Object shardKey, boolean blocking) {
    RefCountedOperation shard = shards.get(shardKey);
    if (shard == null) {
      shard = new RefCountedOperation(shardKey, shardQueueCapacity, blocking, this, name);
      shards.put(shardKey, shard);
    }
    return shard;
  }

  /** Removes the shard if nothing references or owns it any more. */
  synchronized void removeIfIdle(RefCountedOperation shard) {
    // The identity check keeps a newer shard, now registered under the same key, from being
    // removed in place of this one.
    if (shard.refCount() == 0 && !shard.isLocked() && shards.get(shard.getShardKey()) == shard) {
      shards.remove(shard.getShardKey());
    }
  }

  synchronized int size() {
    return shards.size();
  }

  synchronized boolean hasPendingWork() {
    for (RefCountedOperation shard : shards.values()) {
      if (shard.isLocked() || shard.size() > 0) {
        return true;
      }
    }
    return false;
  }

  synchronized List<String> describe() {
    List<String> lines = new ArrayList<>(shards.size());
    for (RefCountedOperation shard : shards.values()) {
      lines.add(shard.toString());
    }
    return lines;
  }

  /**
   * Fails the backlogged runnables of all shards and drops the shards (after the workers stopped).
   */
  void failPending() {
    List<RefCountedOperation> all;
    // Copied and cleared under the lock, then drained outside it, so the error callbacks never run
    // holding the registry's monitor.
    synchronized (this) {
      all = new ArrayList<>(shards.values());
      shards.clear();
    }
    RPC.RPCHeader.ErrorResponse error = ErrorResponses.getErrorResponse(
        RPC.ErrorType.DEVICE_NOT_AVAILABLE, "Executor %s is shut down", name);
    for (RefCountedOperation shard : all) {
      Collection drained = shard.drainQueue();
      for (Object o : drained) {
        ShardedRunnable runnable = (ShardedRunnable) o;
        // Cleared before the error is delivered, so the failed runnable no longer refers to its
        // shard.
        runnable.flags = null;
        runnable.deliverError(error);
      }
    }
  }

  @Override
  public synchronized String toString() {
    return name + shards.values();
  }
}
