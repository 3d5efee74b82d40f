/*
 * Holds the arguments of one conditional rename and hands them all to the owner's connection when
 * run is called. The child is addressed by parent id and name, and the destination by target
 * parent id and name. The versions to compare travel with the call. run returns null, so the
 * outcome shows only as a normal return or the PosixErrorException the connection throws.
 */
package com.peldavik.client;

import com.google.protobuf.ByteString;
import com.peldavik.foundation.PosixErrorException;

/**
 * Renames a child of a parent given by id into another parent, only if the versions still match
 * the expected ones.
 */
class ConditionalRenameTask extends JniOperation {

  private final String volumeName;
  private final long parentId;
  private final ByteString name;
  private final long targetParentId;
  private final ByteString targetName;
  private final boolean overwriteExisting;
  /**
   * These are the expected versions the connection compares before renaming. The task itself
   * checks neither of them.
   */
  private final long compareVersion;
  private final long compareNameVersion;
  private final boolean isLayoutPinned;
  private final boolean version;
  private final boolean msList;

  ConditionalRenameTask(
      MaintenanceJniClient owner,
      String description,
      boolean retryOnEagain,
      String volumeName,
      long parentId,
      ByteString name,
      long targetParentId,
      ByteString targetName,
      boolean overwriteExisting,
      long compareVersion,
      long compareNameVersion,
      boolean isLayoutPinned,
      boolean version,
      boolean msList) {
    super(owner, description, retryOnEagain);
    this.volumeName = volumeName;
    this.parentId = parentId;
    this.name = name;
    this.targetParentId = targetParentId;
    this.targetName = targetName;
    this.overwriteExisting = overwriteExisting;
    this.compareVersion = compareVersion;
    this.compareNameVersion = compareNameVersion;
    this.isLayoutPinned = isLayoutPinned;
    this.version = version;
    this.msList = msList;
  }

  @Override
  Object run() throws PosixErrorException {
    // The first argument is passed as null, and the rest follow the order of the fields.
    owner.connection.conditionalRename(null, volumeName, parentId, name, targetParentId,
        targetName, overwriteExisting, compareVersion, compareNameVersion, isLayoutPinned,
        version, msList);
    return null;
  }
}
