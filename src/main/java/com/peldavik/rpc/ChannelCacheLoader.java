/*
 * Compute function for the channel map: it creates a channel for a new key, or marks an existing
 * entry in use again.
 */
package com.peldavik.rpc;

import java.util.Collections;
import java.util.function.BiFunction;

class ChannelCacheLoader implements BiFunction {
  final RpcChannelCache cache;

  ChannelCacheLoader(RpcChannelCache cache) {
    this.cache = cache;
  }

  /**
   * A new channel targets only key.target, as a one-element list, with the key's retry behaviour.
   */
  public CachedChannel loadChannel(ChannelCacheKey key, CachedChannel cachedChannel) {
    if (cachedChannel == null) {
      return new CachedChannel(
          cache.channelFactory.createChannel(Collections.singletonList(key.target), key.retryBehavior));
    } else {
      cachedChannel.inUse = true;
      return cachedChannel;
    }
  }

  @Override
  public Object apply(Object channelCacheKey, Object channel) {
    return this.loadChannel((ChannelCacheKey) channelCacheKey, (CachedChannel) channel);
  }
}
