package com.peldavik.client.bucket;

/** The bucket operations S3BucketManager's latency metric is qualified by. */
enum BucketOperation {
  /**
   * Each constant qualifies one latency measurement of S3BucketManager.
   */
  RESOLVE,
  CREATE_CLIENT,
  CREATE,
  DELETE,
  IS_EMPTY,
  LIST,
  PUBLISH,
  UNPUBLISH
}
