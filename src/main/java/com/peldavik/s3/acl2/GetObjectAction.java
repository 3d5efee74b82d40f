package com.peldavik.s3.acl2;

/** Operations answered for a GET on an object. */
public enum GetObjectAction {
  GetObject,
  GetObjectAcl,
  GetObjectRetention,
  GetObjectTagging,
  ListMultipartUpload,
  ListObjectVersions;

  /** The S3 operation name, as recorded in the request metrics. */
  public String getName() {
    // Constant names double as metric operation names; renaming them renames the metric.
    return name();
  }
}
