/*
 * Holds one conditional unlink of a child named under a parent id, together with the versions the
 * child must still have. When run is called, it passes them to the owner's connection. It yields
 * null and reports a failure through the PosixErrorException the connection throws.
 */
package com.peldavik.client;

import com.google.protobuf.ByteString;
import com.peldavik.foundation.PosixErrorException;

/**
 * Unlinks a child of a parent given by id, only if its versions still match the expected ones.
 */
class ConditionalUnlinkTask extends JniOperation {

  private final String volumeName;
  private final long parentId;
  private final ByteString childName;
  private final long expectedVersion;
  private final long expectedNameVersion;
  private final boolean forceIfStale;

  ConditionalUnlinkTask(
      MaintenanceJniClient owner,
      String description,
      boolean retryOnEagain,
      String volumeName,
      long parentId,
      ByteString childName,
      long expectedVersion,
      long expectedNameVersion,
      boolean forceIfStale) {
    super(owner, description, retryOnEagain);
    this.volumeName = volumeName;
    this.parentId = parentId;
    this.childName = childName;
    this.expectedVersion = expectedVersion;
    this.expectedNameVersion = expectedNameVersion;
    this.forceIfStale = forceIfStale;
  }

  @Override
  Object run() throws PosixErrorException {
    // forceIfStale and both expected versions go through unchanged. The task adds no check of its
    // own.
    owner.connection.conditionalUnlinkWithVersions(null, volumeName, parentId, childName,
        expectedVersion, expectedNameVersion, forceIfStale);
    return null;
  }
}
