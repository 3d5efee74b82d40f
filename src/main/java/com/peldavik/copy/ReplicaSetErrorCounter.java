/*
 * Records a failed replica set update on the owning progress tracker, counting every call and
 * listing "path: reason" for a non-null path.
 */
package com.peldavik.copy;

import java.util.function.BiConsumer;

class ReplicaSetErrorCounter implements BiConsumer<String, String> {
  final CopyFilesProgressTracker owner;

  ReplicaSetErrorCounter(CopyFilesProgressTracker owner) {
    this.owner = owner;
  }

  /**
   * Synchronized so concurrent calls on this counter do not lose an increment.
   */
  public synchronized void recordReplicaSetUpdateError(String path, String reason) {
    if (path != null) {
      owner.filesWithReplicaSetUpdate.add(path + ": " + reason);
    }
    owner.progressBuilder.setFilesWithReplicaSetUpdateErrors(
        owner.progressBuilder.getFilesWithReplicaSetUpdateErrors() + 1);
  }

  @Override
  public void accept(String path, String reason) {
    recordReplicaSetUpdateError(path, reason);
  }
}
