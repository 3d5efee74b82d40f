package com.peldavik.client;

import com.google.protobuf.ByteString;
import com.peldavik.foundation.PosixErrorException;

/**
 * Creates a symbolic link at the new path that points to the old path.
 */
class SymlinkTask extends JniOperation {

  private final ByteString oldPath;
  private final ByteString newPath;

  SymlinkTask(
      MaintenanceJniClient owner,
      String description,
      boolean retryOnEagain,
      ByteString oldPath,
      ByteString newPath) {
    super(owner, description, retryOnEagain);
    this.oldPath = oldPath;
    this.newPath = newPath;
  }

  @Override
  Object run() throws PosixErrorException {
    // The link is created at newPath and points to oldPath, so the two arguments must not be
    // swapped.
    owner.connection.symlink(null, oldPath, newPath);
    return null;
  }
}
