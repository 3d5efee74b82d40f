package com.peldavik.copyfiles;

import com.google.protobuf.ByteString;
import com.peldavik.proto.MRCEXTENDED;

/** A file entry created on the copy target (e.g. the temp file): its id, name and parent. */
public interface FileEntryInfo {
  long getFileId();

  ByteString getName();

  long getParentId();

  /**
   * Whether the target existed before, e.g. NOT_EXISTING for a directory mkdir just created.
   */
  MRCEXTENDED.CreateTmpFileResponse.TargetFileState getTargetFileState();
}
