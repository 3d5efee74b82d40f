package com.peldavik.copyfiles;

import com.google.protobuf.ByteString;
import com.peldavik.proto.MRCLOWLEVEL;

import java.util.function.Function;

/**
 * Turns a MkdirResponse into a FileEntryInfo of the new directory; name and parent come from the
 * request, the id from the response.
 */
class MkdirResultMapper implements Function {
  final MrcMetadataClient client;
  final ByteString name;
  final long parentId;

  MkdirResultMapper(MrcMetadataClient client, ByteString name, long parentId) {
    this.client = client;
    this.name = name;
    this.parentId = parentId;
  }

  public FileEntryInfo map(MRCLOWLEVEL.MkdirResponse mkdirResponse) {
    // The new entry reads name and parentId from this mapper. They are therefore the requested
    // values, not values echoed back by the server.
    return new CreatedDirectoryEntry(this, mkdirResponse);
  }

  @Override
  public Object apply(Object response) {
    return map((MRCLOWLEVEL.MkdirResponse) response);
  }
}
