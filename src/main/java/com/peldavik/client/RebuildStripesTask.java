package com.peldavik.client;

import com.peldavik.proto.JNI;

import java.util.Collection;

/**
 * Opens a file by id and lets the client rebuild the given stripes of one of its segments.
 */
class RebuildStripesTask extends JniOpenOperation {

  private final long segment;
  private final Collection<Integer> stripes;

  RebuildStripesTask(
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
    owner.connection.rebuildStripes(jniId, segment, stripes);
    return null;
  }
}
