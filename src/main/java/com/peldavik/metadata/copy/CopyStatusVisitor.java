package com.peldavik.metadata.copy;

import com.peldavik.proto.MRCDATAMODEL;

/**
 * Told of each copy status of a volume: the copy id, its state and the time of its last update.
 */
interface CopyStatusVisitor {

  /**
   * Called once for each copy status entry of the volume.
   */
  void visitStatus(String copyId, MRCDATAMODEL.FileCopyStatus.CopyStatus copyStatus, long lastUpdateNs);
}
