/*
 * ShardedRunnable whose shard key is a fixed string given at construction, which subclasses cannot
 * override.
 */
package com.peldavik.b.f.replica;

import com.peldavik.foundation.concurrent.ShardedRunnable;

abstract class KeyedShardTask extends ShardedRunnable {
  private final String shardKey;

  public KeyedShardTask(String shardKey) {
    this.shardKey = shardKey;
  }

  @Override
  public final Object getShardKey() {
    return shardKey;
  }
}
