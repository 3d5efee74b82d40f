/*
 * A load request owned by a FileObjectTracker. It records which device registration it belongs to
 * and carries a cancel flag that the tracker sets when another load replaces it. It always reports
 * itself as cached and never as urgent.
 */
package com.peldavik.data.dispatch;

import com.peldavik.common.ids.DeviceTarget;
import com.peldavik.data.capability.ReplicatedFile;

import java.util.Queue;

class CachedLoad extends LoadRequest {
  private final FileObjectTracker file;
  /**
   * Compared by TokenBucket.releaseToken with the device's current generation, so a token from an
   * earlier registration of the device is not returned to the device pool.
   */
  private final long generation;
  private volatile boolean cancelled;

  CachedLoad(FileObjectTracker file, ExecutionPriority kind,
             long objectNumber, Queue<DeviceTarget> replicas, long generation) {
    // The version comes from the tracker's pendingVersions, so addRequest must already have
    // recorded this object; an absent entry unboxes null and throws.
    super(kind, objectNumber, file.getPendingVersion(objectNumber), replicas);
    this.file = file;
    this.generation = generation;
  }

  @Override
  boolean isCached() {
    return true;
  }

  @Override
  boolean isUrgent() {
    return false;
  }

  @Override
  ReplicatedFile getSource() {
    return file.getFile();
  }

  FileObjectTracker getFile() {
    return file;
  }

  long getGeneration() {
    return generation;
  }

  boolean isCancelled() {
    return cancelled;
  }

  void cancel() {
    // A load may be cancelled only once; registerLoading, abort and the completion paths must
    // never cancel the same load twice.
    assert !cancelled;
    cancelled = true;
  }
}
