/*
 * Cache key for RPC channels made of target plus retry behaviour, with the hash computed once
 * since both fields are final.
 */
package com.peldavik.rpc;

import java.util.Objects;

final class ChannelCacheKey {
  final String target;
  final RetryOptions.RetryBehavior retryBehavior;
  private final int hash;

  ChannelCacheKey(String rpcTarget, RetryOptions.RetryBehavior retryBehavior) {
    this.target = rpcTarget;
    this.retryBehavior = retryBehavior;
    this.hash = Objects.hash(rpcTarget, retryBehavior);
  }

  @Override
  public boolean equals(Object o) {
    // retryBehavior is compared by reference and target by string equality, matching the fields
    // hashed in the constructor.
    ChannelCacheKey other = (ChannelCacheKey) o;

    if (this.retryBehavior != other.retryBehavior) {
      return false;
    }

    if (!this.target.equals(other.target)) {
      return false;
    }

    return true;
  }

  @Override
  public int hashCode() {
    return this.hash;
  }
}
