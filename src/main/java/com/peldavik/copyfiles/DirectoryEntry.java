/*
 * Presents a get-or-create-directory response as a FileEntryInfo. The file id comes from the
 * response, while the name and parent id come from the mapper that built the entry.
 */
package com.peldavik.copyfiles;

import com.google.protobuf.ByteString;
import com.peldavik.proto.MRCEXTENDED;

class DirectoryEntry implements FileEntryInfo {
  final DirectoryResultMapper mapper;
  final MRCEXTENDED.GetOrCreateDirectoryResponse response;

  DirectoryEntry(
      DirectoryResultMapper mapper, MRCEXTENDED.GetOrCreateDirectoryResponse response) {
    this.mapper = mapper;
    this.response = response;
  }

  @Override
  public long getFileId() {
    return response.getFileId();
  }

  @Override
  public ByteString getName() {
    return mapper.name;
  }

  @Override
  public long getParentId() {
    return mapper.parentId;
  }

  @Override
  public MRCEXTENDED.CreateTmpFileResponse.TargetFileState getTargetFileState() {
    // A directory entry reports EXISTING_IN_SYNC whatever the response holds.
    return MRCEXTENDED.CreateTmpFileResponse.TargetFileState.EXISTING_IN_SYNC;
  }
}
