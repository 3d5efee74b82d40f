package com.peldavik.client;

import com.google.protobuf.ByteString;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.proto.MRCLOWLEVEL;

/**
 * Decides, before a queued JNI request runs, which open response of a file it applies to: the
 * given one, a renewed one, or none (null: the file is no longer local).
 */
public interface OpenResponseRenewer {

  /** Uses the open response the request was queued with. */
  OpenResponseRenewer DEFAULT = (fileId, version, openResponse) -> openResponse;

  /**
   * Returning null means the file is no longer local; DEFAULT just hands back the response it was
   * given.
   */
  MRCLOWLEVEL.openResponse renewOpenResponse(ByteString fileId, long version,
      MRCLOWLEVEL.openResponse openResponse) throws ErrorResponseException;
}
