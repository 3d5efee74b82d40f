package com.peldavik.client.bucket;

/**
 * Thrown when a bucket is to be created or published under a name another bucket has.
 */
public class BucketAlreadyExistsException extends RuntimeException {

  /**
   * Unchecked, so it passes through callers without a throws clause.
   */
  public BucketAlreadyExistsException(String bucketName) {
    super("Bucket " + bucketName + " already exists");
  }
}
