package com.peldavik.client;

import com.peldavik.proto.JNI;
import com.peldavik.proto.MRCLOWLEVEL;

/**
 * Opens a file with its underlays and merges the underlay data from the read-through offset up
 * to the read-through limit into the overlay, one object at a time.
 */
class MergeUnderlayVersionTask extends JniOpenOperation {

  private final long offset;
  private final long limit;
  private final long objectSize;
  private final long truncateEpoch;

  MergeUnderlayVersionTask(
      MaintenanceJniClient owner,
      String description,
      String volumeName,
      long fileId,
      int flags,
      boolean retryOnEagain,
      boolean closeAfter,
      MRCLOWLEVEL.CreateOrOpenRequest.OpenByIdMode mode,
      long offset,
      long limit,
      long objectSize,
      long truncateEpoch) {
    super(owner, description, volumeName, fileId, flags, retryOnEagain, closeAfter, mode);
    this.offset = offset;
    this.limit = limit;
    this.objectSize = objectSize;
    this.truncateEpoch = truncateEpoch;
  }

  @Override
  Object convertResponse(JNI.OpenResponse response) {
    for (long position = offset; position < limit; position += objectSize) {
      owner.connection.merge(jniId, position,
          (int) Math.min(objectSize, limit - position), truncateEpoch);
    }
    return null;
  }
}
