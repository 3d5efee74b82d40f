package com.peldavik.s3.acl2;

/** An S3 error with its request context, ready to be written as the error answer. */
public class S3ClientException extends Exception {
  private final S3ErrorResponse errorResponse;

  public S3ClientException(S3ErrorResponse errorResponse, Throwable cause) {
    // The message is the response's text: code, resource and request id.
    super(errorResponse.toString(), cause);
    this.errorResponse = errorResponse;
  }

  public S3ErrorResponse getErrorResponse() {
    return errorResponse;
  }
}
