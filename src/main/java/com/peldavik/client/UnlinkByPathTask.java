package com.peldavik.client;

import com.google.protobuf.ByteString;
import com.peldavik.foundation.PosixErrorException;

/**
 * Unlinks a file by its path in a volume (the client's absolute path "volume/path").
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
  Object execute(ByteString volume, ByteString path, long fileId)
      throws PosixErrorException {
    // Unlinks by the joined "volume/path" form; a failure comes back as PosixErrorException, and
    // success returns nothing.
    owner.connection.unlink(null, absolutePath(volume, path));
    return null;
  }
}
