/*
 * Pairs an integer index with the write response received for it, and both are fixed at
 * construction.
 */
package com.peldavik.data.replication4;

import com.peldavik.proto.GlobalTypes;

public class WriteResult {
  private final int index;
  private final GlobalTypes.OSDWriteResponse response;

  public WriteResult(int index, GlobalTypes.OSDWriteResponse response) {
    this.index = index;
    this.response = response;
  }

  /**
   * Returns the stored write response unchanged, which may be the empty default instance.
   */
  public GlobalTypes.OSDWriteResponse getFileSizeUpdate() {
    return response;
  }

  public int getIndex() {
    return index;
  }
}
