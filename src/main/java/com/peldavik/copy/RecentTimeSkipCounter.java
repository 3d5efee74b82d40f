/*
 * Counts files skipped for a recent time on the owning progress tracker, and lists "path: reason"
 * for them unless quiet is set.
 */
package com.peldavik.copy;

import java.util.function.BiConsumer;

class RecentTimeSkipCounter implements BiConsumer<String, String> {
  final boolean quiet;
  final CopyFilesProgressTracker owner;

  RecentTimeSkipCounter(CopyFilesProgressTracker owner, boolean quiet) {
    this.owner = owner;
    this.quiet = quiet;
  }

  public synchronized void recordSkip(String path, String reason) {
    // Quiet or a null path skips only the list entry; the count below still rises.
    if (path != null && !quiet) {
      owner.filesSkippedWithRecentTime.add(path + ": " + reason);
    }
    owner.progressBuilder.setFilesSkippedWithRecentTime(
        owner.progressBuilder.getFilesSkippedWithRecentTime() + 1);
  }

  @Override
  public void accept(String path, String reason) {
    recordSkip(path, reason);
  }
}
