/*
 * Builds a new ShardedHistogram with the fixed shard count for each call; the qualifier argument
 * is ignored.
 */
package com.peldavik.metrics;

import java.util.function.Function;

class ShardedHistogramFactory implements Function<String, ShardedHistogram> {

  ShardedHistogramFactory(int numberOfShards) {
    this.shardCount = numberOfShards;
  }

  private final int shardCount;

  @Override
  public ShardedHistogram apply(String qualifier) {
    return new ShardedHistogram(shardCount);
  }

}
