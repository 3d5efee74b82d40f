/*
 * Pairs a non-null write response with the object version it belongs to; both are fixed at
 * construction and only read afterwards.
 */
package com.peldavik.data.buffer;

import com.peldavik.proto.GlobalTypes;
import com.peldavik.proto.GlobalTypes.OSDWriteResponse;

public class WriteResult {
  private final GlobalTypes.OSDWriteResponse response;
  private final long objectVersion;

  public WriteResult(GlobalTypes.OSDWriteResponse response, long objectVersion) {
    // This check runs only when assertions are enabled.
    assert(response != null);
    this.response = response;
    this.objectVersion = objectVersion;
  }

  public long getObjectVersion() {
    return objectVersion;
  }

  public GlobalTypes.OSDWriteResponse getResponse() {
    return response;
  }
}
