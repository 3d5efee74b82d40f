package com.peldavik.s3.acl2;

import com.peldavik.s3.acl.S3Path;

/** The content of an S3 error body: code, request id and the resource it concerns. */
public class S3ErrorResponse {
  final S3ErrorCode code;
  final String requestId;
  final S3Path resource;

  public S3ErrorResponse(S3ErrorCode code, String requestId, S3Path resource) {
    this.code = code;
    this.requestId = requestId;
    this.resource = resource;
  }

  public S3ErrorCode getErrorCode() {
    return code;
  }

  @Override
  public String toString() {
    // Used as the message of S3ClientException: code, resource and request id.
    return code + " " + resource + " (request " + requestId + ")";
  }
}
