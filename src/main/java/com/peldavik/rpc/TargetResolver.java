package com.peldavik.rpc;

import com.peldavik.foundation.concurrent.Callback;

/** Provides endpoint information for targets. */
public interface TargetResolver {

  /** Returns true iff the information cached for the given target was invalidated. */
  boolean isInvalidated(String target);

  /** Resolves a target to a list of endpoints. */
  void resolve(String target, Callback callback);

  /** Remove any information cached for the given target. */
  void evict(String target);
}
