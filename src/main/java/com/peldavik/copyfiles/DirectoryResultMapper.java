/*
 * Function that maps a get-or-create-directory response to a DirectoryEntry carrying the name and
 * parent id given here.
 */
package com.peldavik.copyfiles;

import com.google.protobuf.ByteString;
import com.peldavik.proto.MRCEXTENDED;

import java.util.function.Function;

class DirectoryResultMapper implements Function {
  final MrcMetadataClient client;
  final ByteString name;
  final long parentId;

  DirectoryResultMapper(MrcMetadataClient client, ByteString name, long parentId) {
    this.client = client;
    this.name = name;
    this.parentId = parentId;
  }

  public FileEntryInfo map(MRCEXTENDED.GetOrCreateDirectoryResponse directoryResponse) {
    return new DirectoryEntry(this, directoryResponse);
  }

  @Override
  public Object apply(Object response) {
    return map((MRCEXTENDED.GetOrCreateDirectoryResponse) response);
  }
}
