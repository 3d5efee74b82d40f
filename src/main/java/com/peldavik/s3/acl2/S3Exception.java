package com.peldavik.s3.acl2;

import com.peldavik.foundation.PosixErrorException;
import com.peldavik.s3.acl.S3Path;

/**
 * An S3 error raised while a request is handled; the servlet adds the request id and resource
 * with withContext before it answers.
 */
public class S3Exception extends RuntimeException {
  /**
   * Unchecked, so it passes through handlers that declare nothing; the message always starts with
   * the code name.
   */
  private final S3ErrorCode errorCode;

  public S3Exception(S3ErrorCode errorCode) {
    super(errorCode.name());
    this.errorCode = errorCode;
  }

  public S3Exception(S3ErrorCode errorCode, String message) {
    // For example, InvalidArgument with "bad date" gives the message "InvalidArgument: bad date".
    super(errorCode.name() + ": " + message);
    this.errorCode = errorCode;
  }

  public S3Exception(S3ErrorCode errorCode, Throwable cause) {
    super(errorCode.name(), cause);
    this.errorCode = errorCode;
  }

  /** The S3 error for a failed file system call (S3Errors maps the errno). */
  public static S3Exception fromPosixError(PosixErrorException e) {
    return new S3Exception(S3Errors.toErrorCode(e.getPosixError()), e);
  }

  public S3ErrorCode getErrorCode() {
    return errorCode;
  }

  /**
   * Adds the request id and resource; the result keeps this exception as its cause.
   */
  public S3ClientException withContext(String requestId, S3Path resource) {
    return new S3ClientException(new S3ErrorResponse(errorCode, requestId, resource), this);
  }
}
