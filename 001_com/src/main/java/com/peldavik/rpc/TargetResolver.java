package com.peldavik.rpc;

import com.peldavik.foundation.concurrent.Callback;

/** Provides endpoint information for targets. */
public interface TargetResolver {

  /** Returns true iff this resolver is responsible for the given target. */
  boolean hasTarget(String target);

  /** Resolves a target to a list of endpoints. */
  void resolve(String target, Callback callback);

  /** Remove any information cached for the given target. */
  void invalidate(String target);
}
