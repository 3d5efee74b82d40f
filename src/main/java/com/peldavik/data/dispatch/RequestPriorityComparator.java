package com.peldavik.data.dispatch;

import java.util.Comparator;

/**
 * Orders the queued load requests of a priority: the oldest request first. Requests of the same
 * age are ordered by file and then by identity, so no two distinct requests compare equal.
 */
class RequestPriorityComparator implements Comparator<PendingRequest> {
  @Override
  public int compare(PendingRequest a, PendingRequest b) {
    // A lower sequence means queued earlier, so it sorts first.
    int bySequence = Long.compare(a.getSequence(), b.getSequence());
    if (bySequence != 0) {
      return bySequence;
    }
    // Requests with equal sequence fall back to file id, then to identity hash.
    int byFile = a.file.getFileId().compareTo(b.file.getFileId());
    if (byFile != 0) {
      return byFile;
    }
    return Integer.compare(System.identityHashCode(a), System.identityHashCode(b));
  }
}
