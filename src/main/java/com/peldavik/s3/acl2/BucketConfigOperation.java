package com.peldavik.s3.acl2;

/** Operations answered for a PUT on a bucket. */
public enum BucketConfigOperation {
  CreateBucket,
  PutBucketAcl,
  PutBucketCors,
  PutBucketVersioning,
  PutObjectLockConfiguration;

  /** The S3 operation name, as recorded in the request metrics. */
  public String getName() {
    // The constant names are the S3 operation names, so renaming one changes what the metrics
    // record.
    return name();
  }
}
