/*
 * Counts file copy statuses during a walk over them, skipping entries whose copy id
 * CopyTask.isEmpty rejects and passing each counted entry's status and update time to a listener.
 */
package com.peldavik.metadata.copy;

import com.peldavik.metadata.volume.FileCopyStatusVisitor;
import com.peldavik.proto.MRCDATAMODEL;

class CopyStatusCounter implements FileCopyStatusVisitor {
  final CopyStatusVisitor listener;
  final int[] counter;
  final CopyStatusStore owner;

  CopyStatusCounter(CopyStatusStore owner, int[] counter, CopyStatusVisitor listener) {
    this.owner = owner;
    this.counter = counter;
    this.listener = listener;
  }

  @Override
  public void visit(String copyId, MRCDATAMODEL.FileCopyStatus status) {
    if (CopyTask.isEmpty(copyId)) {
      // Not counted as a copy
      return;
    }
    // The caller owns this one-element array and reads the total from it after the walk.
    counter[0]++;
    listener.visitStatus(copyId, status.getCopyStatus(), status.getLastUpdateTimestampMs());
  }
}
