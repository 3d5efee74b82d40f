package com.peldavik.client;

import com.google.protobuf.ByteString;
import com.peldavik.foundation.PosixErrorException;

/**
 * Deletes a file of a volume by its id, if the file still has the expected version.
 */
class DeleteFileTask extends JniTask {

  private final String volumeName;
  private final long fileId;

  DeleteFileTask(
      MaintenanceJniClient owner,
      String name,
      ByteString volumeId,
      ByteString metadataVersion,
      long version,
      boolean failFast,
      String volumeName,
      long fileId) {
    super(owner, name, volumeId, metadataVersion, version, failFast);
    this.volumeName = volumeName;
    this.fileId = fileId;
  }

  @Override
  Object execute(ByteString volumeId, ByteString metadataVersion, long version)
      throws PosixErrorException {
    owner.connection.deleteFile(null, volumeName, fileId, version);
    return null;
  }
}
