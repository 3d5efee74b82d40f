/*
 * Adapts a mkdir response to FileEntryInfo: the file id comes from the response's stat, the name
 * and parent id from the MkdirResultMapper that issued the mkdir, and the target state is fixed.
 */
package com.peldavik.copyfiles;

import com.google.protobuf.ByteString;
import com.peldavik.proto.MRCEXTENDED;
import com.peldavik.proto.MRCLOWLEVEL;

/** A directory that mkdir has just created, so it did not exist before. */
class CreatedDirectoryEntry implements FileEntryInfo {
  final MkdirResultMapper mapper;
  final MRCLOWLEVEL.MkdirResponse response;

  CreatedDirectoryEntry(MkdirResultMapper mapper, MRCLOWLEVEL.MkdirResponse response) {
    this.mapper = mapper;
    this.response = response;
  }

  @Override
  public long getFileId() {
    return response.getStat().getFileId();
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
    // Always NOT_EXISTING, since this entry only stands for a directory that mkdir has just
    // created.
    return MRCEXTENDED.CreateTmpFileResponse.TargetFileState.NOT_EXISTING;
  }
}
