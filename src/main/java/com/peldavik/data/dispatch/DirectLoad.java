/*
 * A load request that targets a ReplicatedFile directly, with a version supplied by the caller
 * instead of a tracker's pending version. It always reports itself as not cached.
 */
package com.peldavik.data.dispatch;

import com.peldavik.common.ids.DeviceTarget;
import com.peldavik.data.capability.ReplicatedFile;
import com.peldavik.foundation.concurrent.ExecutionPolicy;

import java.util.Queue;

class DirectLoad extends LoadRequest {
  private final ReplicatedFile source;
  private final boolean urgent;

  DirectLoad(ReplicatedFile source,
             ExecutionPriority kind, long objectNumber, long objectVersion,
             Queue<DeviceTarget> replicas, ExecutionPolicy policy) {
    super(kind, objectNumber, objectVersion, replicas);
    this.source = source;
    // Urgency is fixed when the request is built, from whether the caller's execution policy is
    // exclusive.
    this.urgent = policy.isExclusive();
  }

  @Override
  boolean isCached() {
    return false;
  }

  @Override
  boolean isUrgent() {
    return urgent;
  }

  @Override
  ReplicatedFile getSource() {
    return source;
  }
}
