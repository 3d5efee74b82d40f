/*
 * Wraps one dynamic-metadata index record as a FileHandle whose file id is decoded from the record
 * key, and parses the value only when metadata is requested.
 */
package com.peldavik.metadata.query;

import com.peldavik.proto.MRCDATAMODEL;
import com.peldavik.database2.IndexRecord;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.metadata.FileMetadata;
import com.peldavik.metadata.volume.AccessSession;
import com.peldavik.metadata.index.table.FileIdKeys;
import com.peldavik.proto.MRCDATAMODEL.DynamicFileMetadata;

class DynamicFileEntry extends FileHandle {
  private final IndexRecord data;

  DynamicFileEntry(IndexRecord data,
      AccessSession access) {
    super(FileIdKeys.fromKey(data.getKey()), access);
    this.data = data;
  }

  @Override
  public FileMetadata getFileMetadata() throws ErrorResponseException {
    // Parses on the first call and caches the result; a parse failure throws before anything is
    // cached, so a later call parses again.
    if (cachedInfo == null) {
      cachedInfo = new FileMetadata(fileId,
          (MRCDATAMODEL.DynamicFileMetadata) data.parseValue(
              MRCDATAMODEL.DynamicFileMetadata.getDefaultInstance()));
    }
    return cachedInfo;
  }
}
