package com.peldavik.client;

import com.peldavik.proto.JNI;

import java.util.Collection;

/**
 * Opens a file by id and lets the client catch up the given stripes of one of its segments.
 */
class CatchUpSegmentTask extends JniOpenOperation {

  private final long segment;
  private final Collection<Integer> stripes;

  CatchUpSegmentTask(
      MaintenanceJniClient owner,
      String description,
      String volumeName,
      long fileId,
      int flags,
      boolean retryOnEagain,
      boolean closeAfter,
      long segment,
      Collection<Integer> stripes) {
    super(owner, description, volumeName, fileId, flags, retryOnEagain, closeAfter);
    this.segment = segment;
    this.stripes = stripes;
  }

  @Override
  Object convertResponse(JNI.OpenResponse response) {
    owner.connection.catchUp(jniId, segment, stripes);
    return null;
  }
}
