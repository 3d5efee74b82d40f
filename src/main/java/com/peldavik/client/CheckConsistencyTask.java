package com.peldavik.client;

import com.peldavik.proto.JNI;

/**
 * Opens a file by id and checks (and repairs) the consistency of the segment at the given offset.
 * The result is the client's JniEcError (empty when the segment is consistent).
 */
class CheckConsistencyTask extends JniOpenOperation {

  private final long segmentStartOffset;

  CheckConsistencyTask(
      MaintenanceJniClient owner,
      String description,
      String volumeName,
      long fileId,
      int flags,
      boolean retryOnEagain,
      boolean closeAfter,
      long segmentStartOffset) {
    super(owner, description, volumeName, fileId, flags, retryOnEagain, closeAfter);
    this.segmentStartOffset = segmentStartOffset;
  }

  @Override
  Object convertResponse(JNI.OpenResponse response) {
    return owner.connection.checkConsistencyAndRepair(response.getFileHandle(), segmentStartOffset);
  }
}
