package com.peldavik.s3.acl2;

/** Multipart operations answered for a POST on an object. */
public enum CompleteMultipartUploadAction {
  InitiateMultipartUpload,
  CompleteMultipartUpload;

  /** The S3 operation name, as recorded in the request metrics. */
  public String getName() {
    // Constant names double as metric operation names; renaming them renames the metric.
    return name();
  }
}
