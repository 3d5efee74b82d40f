package com.peldavik.client;

import com.google.protobuf.ByteString;
import com.peldavik.foundation.PosixErrorException;

/**
 * Unlinks a file by its absolute path.
 */
class UnlinkByPathTask extends JniTask {

  UnlinkByPathTask(
      MaintenanceJniClient owner,
      String name,
      ByteString path,
      ByteString fileName,
      long parentVersion,
      boolean failFast) {
    super(owner, name, path, fileName, parentVersion, failFast);
  }

  @Override
  Object execute(ByteString path, ByteString fileName, long parentVersion)
      throws PosixErrorException {
    owner.connection.unlink(null, path);
    return null;
  }
}
