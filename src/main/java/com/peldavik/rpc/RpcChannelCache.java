/*
 * Caches RPC channels per target and retry behaviour, keeping one channel per key, and schedules a
 * ChannelCacheGcTask over the same map.
 */
package com.peldavik.rpc;

import com.peldavik.foundation.concurrent.PeriodicTask;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.function.BiFunction;

public class RpcChannelCache {
  private final BiFunction channelLoader = new ChannelCacheLoader(this);

  final ChannelFactory channelFactory;
  final ConcurrentHashMap channels;
  private final PeriodicTask gcExecutor;

  public RpcChannelCache(ChannelFactory rpcChannelFactory) {
    this.channelFactory = rpcChannelFactory;
    this.channels = new ConcurrentHashMap<>();
    this.gcExecutor =
        new PeriodicTask(
            "RpcChannelCacheGc",
            new ChannelCacheGcTask(this),
            10L,
            10L,
            TimeUnit.MINUTES);
  }

  public RpcChannel getChannel(String target, RetryOptions.RetryBehavior retryBehavior) {
    // Collection is triggered from lookups through runIfDue, before the channel is fetched.
    gcExecutor.runIfDue();
    // ConcurrentHashMap.compute is atomic per key, so concurrent callers with the same target and
    // behaviour share one channel, and every lookup marks the entry in use.
    CachedChannel cachedChannel =
        (CachedChannel) channels.compute(new ChannelCacheKey(target, retryBehavior), this.channelLoader);
    return cachedChannel.channel;
  }
}
