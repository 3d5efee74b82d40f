/*
 * Records a failed file data copy on the owning progress tracker. Every call is counted, and
 * "path: error" is listed only for a non-null path; accept lets it serve as a BiConsumer.
 */
package com.peldavik.copy;

import java.util.function.BiConsumer;

class CopyErrorCounter implements BiConsumer<String, String> {
  final CopyFilesProgressTracker owner;

  CopyErrorCounter(CopyFilesProgressTracker owner) {
    this.owner = owner;
  }

  public synchronized void recordCopyError(String path, String error) {
    if (path != null) {
      owner.filesWithCopy.add(path + ": " + error);
    }
    owner.progressBuilder.setFilesWithCopyErrors(owner.progressBuilder.getFilesWithCopyErrors() + 1);
  }

  @Override
  public void accept(String path, String error) {
    recordCopyError(path, error);
  }
}
