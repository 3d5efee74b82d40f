package com.peldavik.client;

import com.peldavik.proto.JNI;

import java.util.Collections;

/**
 * Opens a file by id and lets the client rebuild one erasure-coded object of a segment on the
 * given target.
 */
class RebuildObjectTask extends JniOpenOperation {

  private final long segment;
  private final long objectNumber;
  private final int target;

  RebuildObjectTask(
      MaintenanceJniClient owner,
      String description,
      String volumeName,
      long fileId,
      int flags,
      boolean retryOnEagain,
      boolean closeAfter,
      long segment,
      long objectNumber,
      int target) {
    super(owner, description, volumeName, fileId, flags, retryOnEagain, closeAfter);
    this.segment = segment;
    this.objectNumber = objectNumber;
    this.target = target;
  }

  @Override
  Object convertResponse(JNI.OpenResponse response) {
    owner.connection.rebuildObject(
        target, jniId, segment, Collections.singletonList((int) objectNumber));
    return null;
  }
}
