/*
 * Function that wraps a create-temporary-file response in a TmpFileEntry bound to the parent
 * directory id given at construction. apply casts its argument, so other input types throw
 * ClassCastException.
 */
package com.peldavik.copyfiles;

import com.peldavik.proto.MRCEXTENDED;

import java.util.function.Function;

class TmpFileResultMapper implements Function {
  final MrcMetadataClient client;
  final long parentId;

  TmpFileResultMapper(MrcMetadataClient client, long parentId) {
    this.client = client;
    this.parentId = parentId;
  }

  public FileEntryInfo map(MRCEXTENDED.CreateTmpFileResponse tmpFileResponse) {
    return new TmpFileEntry(this, tmpFileResponse);
  }

  @Override
  public Object apply(Object response) {
    return map((MRCEXTENDED.CreateTmpFileResponse) response);
  }
}
