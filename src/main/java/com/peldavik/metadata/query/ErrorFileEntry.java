package com.peldavik.metadata.query;

import com.peldavik.database2.IndexRecord;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.metadata.index.table.FileIdKeys;
import com.peldavik.metadata.volume.AccessSession;
import com.peldavik.proto.MRCDATAMODEL;

/** A record of the file error index: the file's id as key, its error details as value. */
class ErrorFileEntry extends FileHandle {
  private final IndexRecord data;

  ErrorFileEntry(IndexRecord data, AccessSession access) {
    // The key decodes to the file id; the value stays unparsed until getFileError asks for it.
    super(FileIdKeys.fromKey(data.getKey()), access);
    this.data = data;
  }

  @Override
  public MRCDATAMODEL.FileErrorDetails getFileError() throws ErrorResponseException {
    // Parsed on first use only, like the other lazily loaded parts.
    if (cachedErrorDetails == null) {
      // The default instance only selects the message type to parse.
      cachedErrorDetails = (MRCDATAMODEL.FileErrorDetails) data.parseValue(
          MRCDATAMODEL.FileErrorDetails.getDefaultInstance());
    }
    return cachedErrorDetails;
  }
}
