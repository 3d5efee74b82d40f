package com.peldavik.client;

import com.google.protobuf.ByteString;
import com.peldavik.foundation.PosixErrorException;

/**
 * Unlinks the entry of the given name in the given parent, if the entry still has the expected
 * name version.
 */
class UnlinkByParentAndNameTask extends JniTask {

  private final String volumeName;
  private final long parentId;
  private final ByteString fileName;

  UnlinkByParentAndNameTask(
      MaintenanceJniClient owner,
      String name,
      ByteString parent,
      ByteString target,
      long nameVersion,
      boolean failFast,
      String volumeName,
      long parentId,
      ByteString fileName) {
    super(owner, name, parent, target, nameVersion, failFast);
    this.volumeName = volumeName;
    this.parentId = parentId;
    this.fileName = fileName;
  }

  /**
   * The entry is found by volumeName, parentId and fileName from the constructor, not by the
   * parent and target arguments; only nameVersion comes from the arguments.
   */
  @Override
  Object execute(ByteString parent, ByteString target, long nameVersion)
      throws PosixErrorException {
    // 0 is the "no version" value for the target itself.
    owner.connection.conditionalUnlinkWithVersions(
        null, volumeName, parentId, fileName, 0, nameVersion, false);
    return null;
  }
}
