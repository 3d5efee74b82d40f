/*
 * Deletes a file's data on the data services by handing its storage descriptor, with the volume
 * name, to the owner's connection when execute runs. The remaining constructor arguments go to
 * JniTask.
 */
package com.peldavik.client;

import com.google.protobuf.ByteString;
import com.peldavik.foundation.PosixErrorException;
import com.peldavik.proto.FILEDATAMODEL;

/**
 * Deletes the data of a file, described by its storage descriptor, on the data services.
 */
class DeleteFileDataTask extends JniTask {

  private final String volumeName;
  private final FILEDATAMODEL.FileStorageDescriptor fileDescriptor;

  DeleteFileDataTask(
      MaintenanceJniClient owner,
      String name,
      ByteString fileId,
      ByteString fileName,
      long targetVersion,
      boolean failFast,
      String volumeName,
      FILEDATAMODEL.FileStorageDescriptor fileDescriptor) {
    super(owner, name, fileId, fileName, targetVersion, failFast);
    this.volumeName = volumeName;
    this.fileDescriptor = fileDescriptor;
  }

  @Override
  Object execute(ByteString fileId, ByteString fileName, long targetVersion)
      throws PosixErrorException {
    // The deletion has no result, so execute yields null. A failure surfaces as the connection's
    // PosixErrorException.
    owner.connection.deleteFileData(volumeName, fileDescriptor);
    return null;
  }
}
