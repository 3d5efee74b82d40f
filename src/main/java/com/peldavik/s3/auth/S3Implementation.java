package com.peldavik.s3.auth;

/**
 * Used to differentiate the supported signature query params for various S3 implementations
 */
enum S3Implementation {
  /**
   * Selects which query-parameter family (AWS or Google) a presigned URL uses.
   */
  AWS,
  GOOGLE
}
