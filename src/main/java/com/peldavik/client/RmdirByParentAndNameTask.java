/*
 * Removes one directory, named within a parent, through the owning client's connection when the
 * JniTask machinery calls execute; it returns null.
 */
package com.peldavik.client;

import com.google.protobuf.ByteString;
import com.peldavik.foundation.PosixErrorException;

/**
 * Removes the directory of the given name in the given parent.
 */
class RmdirByParentAndNameTask extends JniTask {

  private final ByteString parentPath;
  private final long parentId;
  private final ByteString directoryName;

  RmdirByParentAndNameTask(
      MaintenanceJniClient owner,
      String name,
      ByteString parent,
      ByteString target,
      long nameVersion,
      boolean failFast,
      ByteString parentPath,
      long parentId,
      ByteString directoryName) {
    super(owner, name, parent, target, nameVersion, failFast);
    this.parentPath = parentPath;
    this.parentId = parentId;
    this.directoryName = directoryName;
  }

  @Override
  Object execute(ByteString parent, ByteString target, long nameVersion)
      throws PosixErrorException {
    // Takes the directory from parentPath, parentId and directoryName, set at construction, rather
    // than from execute's parameters, so the parent, target and nameVersion handed to super do not
    // choose which directory goes.
    owner.connection.rmdirByParentAndName(null, parentPath, parentId, directoryName);
    return null;
  }
}
