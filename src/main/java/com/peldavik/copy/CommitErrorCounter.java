/*
 * Records a failed commit for the progress tracker that owns it: each call adds one to the commit
 * error count, and a non-null path also lists "path: error".
 */
package com.peldavik.copy;

import java.util.function.BiConsumer;

class CommitErrorCounter implements BiConsumer<String, String> {
  final CopyFilesProgressTracker owner;

  CommitErrorCounter(CopyFilesProgressTracker owner) {
    this.owner = owner;
  }

  public synchronized void recordCommitError(String path, String error) {
    // A null path is still counted.
    if (path != null) {
      owner.filesWithCommit.add(path + ": " + error);
    }
    owner.progressBuilder.setFilesWithCommitErrors(
        owner.progressBuilder.getFilesWithCommitErrors() + 1);
  }

  @Override
  public void accept(String path, String error) {
    recordCommitError(path, error);
  }
}
