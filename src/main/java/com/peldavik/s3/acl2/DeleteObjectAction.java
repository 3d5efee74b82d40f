package com.peldavik.s3.acl2;

/** Operations answered for a DELETE on an object. */
public enum DeleteObjectAction {
  DeleteObject,
  DeleteObjectTagging,
  AbortMultipartUpload;

  /** The S3 operation name, as recorded in the request metrics. */
  public String getName() {
    // The S3 operation names are the constant names, so name() serves as is.
    return name();
  }
}
