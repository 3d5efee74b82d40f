/*
 * Records a file skipped because the source denied access: each call adds one to the owner's skip
 * count, and a non-null path also adds "path: error" to its list.
 */
package com.peldavik.copy;

import java.util.function.BiConsumer;

class SourceAccessDeniedCounter implements BiConsumer<String, String> {
  final CopyFilesProgressTracker owner;

  SourceAccessDeniedCounter(CopyFilesProgressTracker owner) {
    this.owner = owner;
  }

  public synchronized void recordSourceAccessDenied(String path, String error) {
    // A null path is counted but not listed.
    if (path != null) {
      owner.filesWithSourceAccessDenied.add(path + ": " + error);
    }
    owner.progressBuilder.setFileSkippedWithSourceAccessDenied(
        owner.progressBuilder.getFileSkippedWithSourceAccessDenied() + 1);
  }

  @Override
  public void accept(String path, String error) {
    recordSourceAccessDenied(path, error);
  }
}
