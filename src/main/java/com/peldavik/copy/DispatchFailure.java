package com.peldavik.copy;

import com.peldavik.proto.RPC.RPCHeader.ErrorResponse;

/**
 * A failure of a whole copy step with the error response of the failed request (e.g. a copy job
 * that could not be dispatched). The copy task handles it as a task error: a database error
 * abandons the task to be retried, any other error fails it.
 */
public class DispatchFailure extends TaskResult {
  private final String details;
  private final ErrorResponse errorResponse;

  /**
   * details names the failed step; errorResponse carries the error type that tells a database
   * error from others.
   */
  public DispatchFailure(String details, ErrorResponse errorResponse) {
    this.details = details;
    this.errorResponse = errorResponse;
  }

  public String getDetails() {
    return details;
  }

  public ErrorResponse getErrorResponse() {
    return errorResponse;
  }

  @Override
  public String toString() {
    // errorResponse must not be null, or toString throws.
    return "DispatchFailure(" + details + ": " + errorResponse.getErrorMessage() + ")";
  }
}
