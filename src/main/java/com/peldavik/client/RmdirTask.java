package com.peldavik.client;

import com.google.protobuf.ByteString;
import com.peldavik.foundation.PosixErrorException;

/**
 * Removes a directory by its path in a volume (the client's absolute path "volume/path").
 */
class RmdirTask extends JniTask {

  RmdirTask(
      MaintenanceJniClient owner,
      String name,
      ByteString path,
      ByteString directoryName,
      long parentVersion,
      boolean failFast) {
    // The values handed in here come back as the three arguments of execute, in the same order.
    super(owner, name, path, directoryName, parentVersion, failFast);
  }

  @Override
  Object execute(ByteString volume, ByteString path, long fileId)
      throws PosixErrorException {
    // Removes by the joined "volume/path" form; a failure comes back as PosixErrorException, and
    // success returns nothing.
    owner.connection.rmdir(null, absolutePath(volume, path));
    return null;
  }
}
