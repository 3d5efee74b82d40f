package com.peldavik.rpc;

/**
 * One eviction pass over the channel cache: entries used since the last pass are marked unused,
 * entries still unused are dropped (see {@link ChannelCacheRemovalListener}).
 */
class ChannelCacheGcTask implements Runnable {
  final RpcChannelCache cache;

  ChannelCacheGcTask(RpcChannelCache cache) {
    this.cache = cache;
  }

  @Override
  public void run() {
    // Every cached channel is visited once per pass, all by the same listener instance.
    cache.channels.forEach(new ChannelCacheRemovalListener(this));
  }
}
