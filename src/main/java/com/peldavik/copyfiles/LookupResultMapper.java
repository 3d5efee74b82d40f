package com.peldavik.copyfiles;

import com.peldavik.proto.MRCLOWLEVEL;

import java.util.function.Function;

/** Turns a LookupResponse into the file id of the entry found. */
class LookupResultMapper implements Function {
  final MrcMetadataClient client;

  LookupResultMapper(MrcMetadataClient client) {
    this.client = client;
  }

  /**
   * Only the file id is kept from the stat; the rest of the response is dropped.
   */
  public Long map(MRCLOWLEVEL.LookupResponse lookupResponse) {
    return lookupResponse.getStat().getFileId();
  }

  @Override
  public Object apply(Object response) {
    return map((MRCLOWLEVEL.LookupResponse) response);
  }
}
