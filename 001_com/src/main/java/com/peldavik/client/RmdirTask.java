package com.peldavik.client;

import com.google.protobuf.ByteString;
import com.peldavik.foundation.PosixErrorException;

/**
 * Removes a directory by its absolute path.
 */
class RmdirTask extends JniTask {

  RmdirTask(
      MaintenanceJniClient owner,
      String name,
      ByteString path,
      ByteString directoryName,
      long parentVersion,
      boolean failFast) {
    super(owner, name, path, directoryName, parentVersion, failFast);
  }

  @Override
  Object execute(ByteString path, ByteString directoryName, long parentVersion)
      throws PosixErrorException {
    owner.connection.rmdir(null, path);
    return null;
  }
}
