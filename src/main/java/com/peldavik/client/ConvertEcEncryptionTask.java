package com.peldavik.client;

import com.peldavik.proto.JNI;

/**
 * Opens a file by id and converts the erasure-coded blocks of zeroes of a segment to their
 * encrypted form. The result tells whether a change was applied.
 */
class ConvertEcEncryptionTask extends JniOpenOperation {

  private final long segment;

  ConvertEcEncryptionTask(
      MaintenanceJniClient owner,
      String description,
      String volumeName,
      long fileId,
      int flags,
      boolean retryOnEagain,
      boolean closeAfter,
      long segment) {
    super(owner, description, volumeName, fileId, flags, retryOnEagain, closeAfter);
    this.segment = segment;
  }

  @Override
  Object convertResponse(JNI.OpenResponse response) {
    // The open response is not read; the conversion uses the handle jniId and the segment given.
    return owner.connection.convertEcEncryption(jniId, segment);
  }
}
