/*
 * Carries the step, error type and message of a failed file copy as a TaskResult, and can rebuild
 * them into an RPC ErrorResponse for callers that report errors in that form.
 */
package com.peldavik.copy;

import com.peldavik.proto.RPC;
import com.peldavik.proto.RPC.RPCHeader.ErrorResponse;

/** Failure of one step of a file copy, with the error type and message of the failed request. */
public class TaskFailure extends TaskResult {
  private final TaskOperation operation;
  private final RPC.ErrorType errorType;
  private final String details;

  public TaskFailure(TaskOperation operation, RPC.ErrorType errorType, String details) {
    this.operation = operation;
    this.errorType = errorType;
    this.details = details;
  }

  public TaskOperation getOperation() {
    return operation;
  }

  public RPC.ErrorType getErrorType() {
    return errorType;
  }

  public String getDetails() {
    return details;
  }

  /**
   * Builds the response from whatever fields are set; a null type or message is left unset,
   * because protobuf setters reject null, so the response then keeps that field's default.
   */
  public ErrorResponse getErrorResponse() {
    ErrorResponse.Builder builder = ErrorResponse.newBuilder();
    if (errorType != null) {
      builder.setErrorType(errorType);
    }
    if (details != null) {
      builder.setErrorMessage(details);
    }
    return builder.build();
  }

  @Override
  public String toString() {
    // Type and details may print as "null" here, since neither is checked on construction.
    return "TaskFailure(" + operation + ", " + errorType + ": " + details + ")";
  }
}
