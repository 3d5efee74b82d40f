/*
 * Two-pass sweep for cache entries: the first call clears the in-use mark, and a second call made
 * before getChannel marks the entry again removes it from the owner's cache map.
 */
package com.peldavik.rpc;

import java.util.function.BiConsumer;

class ChannelCacheRemovalListener implements BiConsumer {
  final ChannelCacheGcTask owner;

  ChannelCacheRemovalListener(ChannelCacheGcTask gcTask) {
    this.owner = gcTask;
  }

  public void onChannelRemoved(ChannelCacheKey key, CachedChannel channel) {
    if (channel.inUse) {
      channel.inUse = false;
    } else {
      this.owner.cache.channels.remove(key);
    }
  }

  @Override
  public void accept(Object channelCacheKey, Object cachedChannel) {
    this.onChannelRemoved(
        (ChannelCacheKey) channelCacheKey, (CachedChannel) cachedChannel);
  }
}
