package com.peldavik.s3.acl2;

/** Operations answered for a GET on a bucket. */
public enum BucketReadOperation {
  /**
   * Each constant's name is reported verbatim as its operation name, so renaming one changes the
   * metrics.
   */
  GetBucket,
  GetBucketAcl,
  GetBucketCors,
  GetBucketLocation,
  GetBucketVersioning,
  GetObjectLockConfiguration,
  ListMultipartUploads,
  ListObjects,
  ListObjectsV2;

  /** The S3 operation name, as recorded in the request metrics. */
  public String getName() {
    return name();
  }
}
