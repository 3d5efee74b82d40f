/*
 * Base for a load of one object version. It holds the priority kind and a queue of replica targets
 * whose head is the current one, plus attempt and retry counters that only grow. Subclasses supply
 * the source file and say whether the load is cached or urgent.
 */
package com.peldavik.data.dispatch;

import com.peldavik.common.ids.DeviceTarget;
import com.peldavik.data.capability.ReplicatedFile;

import java.util.Queue;

abstract class LoadRequest {
  private final ExecutionPriority kind;
  private final long objectNumber;
  private final long objectVersion;
  // Replicas to try.
  private final Queue<DeviceTarget> targets;

  private int attempts;
  private int retries;

  LoadRequest(
      ExecutionPriority kind, long objectNumber, long objectVersion,
      Queue<DeviceTarget> targets) {
    // A non-empty queue lets peekTarget return a target right after construction.
    assert targets != null && !targets.isEmpty();
    this.objectNumber = objectNumber;
    this.targets = targets;
    this.kind = kind;
    this.objectVersion = objectVersion;
  }

  abstract boolean isCached();
  abstract boolean isUrgent();
  abstract ReplicatedFile getSource();

  long getTargetDeviceId() {
    return getSource().getDeviceTarget().getDeviceId();
  }

  String getFileId() {
    return getSource().getFileId();
  }

  long getObjectNumber() {
    return objectNumber;
  }

  long getObjectVersion() {
    return objectVersion;
  }

  ExecutionPriority getKind() {
    return kind;
  }

  DeviceTarget peekTarget() {
    return targets.peek();
  }

  /**
   * Moves the current target to the back, e.g. [A, B, C] becomes [B, C, A]. It needs at least two
   * targets, or rotating would change nothing.
   */
  void rotateTargets() {
    assert targets.size() > 1;
    targets.add(targets.poll());
  }

  int getTargetCount() {
    return targets.size();
  }

  Iterable<DeviceTarget> getTargets() {
    return targets;
  }

  /**
   * Pre-increment, so the first call returns 1.
   */
  int nextAttempt() {
    return ++attempts;
  }

  int nextRetry() {
    return ++retries;
  }
}
