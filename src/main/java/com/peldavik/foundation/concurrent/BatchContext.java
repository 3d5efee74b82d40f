package com.peldavik.foundation.concurrent;

import com.peldavik.proto.RPC.RPCHeader.ErrorResponse;

/**
 * A batch that can be completed or failed with an error.
 */
public interface BatchContext {

  /**
   * Fail the batch with this error response.
   */
  public void fail(ErrorResponse response);

  /** Completes this batch. */
  public void complete();

  /** Whether {@code complete} or {@code fail} has been called on this batch. */
  public boolean isDone();
}
