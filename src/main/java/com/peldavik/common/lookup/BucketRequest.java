package com.peldavik.common.lookup;

import com.google.protobuf.ByteString;

/** Resolves an absolute path of a volume to the id of its file. */
public interface BucketRequest {
  /**
   * The path is passed as raw bytes in a ByteString and is not decoded to a String here.
   */
  long resolveFileId(ByteString path);
}
