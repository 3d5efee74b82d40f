/*
 * Records a failed temporary file creation on the owning progress tracker: each call adds one to
 * the creation error count, and a non-null path also adds "path: reason" to the list.
 */
package com.peldavik.copy;

import java.util.function.BiConsumer;

class CreationErrorCounter implements BiConsumer<String, String> {
  final CopyFilesProgressTracker owner;

  CreationErrorCounter(CopyFilesProgressTracker owner) {
    this.owner = owner;
  }

  public synchronized void recordCreationError(String path, String reason) {
    if (path != null) {
      owner.filesWithCreation.add(path + ": " + reason);
    }
    owner.progressBuilder.setFilesWithCreationErrors(
        owner.progressBuilder.getFilesWithCreationErrors() + 1);
  }

  @Override
  public void accept(String path, String reason) {
    recordCreationError(path, reason);
  }
}
