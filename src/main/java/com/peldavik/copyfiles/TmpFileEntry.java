/*
 * Presents a create-temporary-file response as a FileEntryInfo. The id, name and target file state
 * come from the response, and only the parent id comes from the mapper.
 */
package com.peldavik.copyfiles;

import com.google.protobuf.ByteString;
import com.peldavik.proto.MRCEXTENDED;

class TmpFileEntry implements FileEntryInfo {
  final TmpFileResultMapper mapper;
  final MRCEXTENDED.CreateTmpFileResponse response;

  TmpFileEntry(TmpFileResultMapper mapper, MRCEXTENDED.CreateTmpFileResponse response) {
    this.mapper = mapper;
    this.response = response;
  }

  @Override
  public long getFileId() {
    return response.getFileId();
  }

  @Override
  public ByteString getName() {
    // Unlike DirectoryEntry, the name is the one the response returns, not one held by the mapper.
    return response.getName();
  }

  @Override
  public long getParentId() {
    return mapper.parentId;
  }

  @Override
  public MRCEXTENDED.CreateTmpFileResponse.TargetFileState getTargetFileState() {
    return response.getTargetFileState();
  }
}
