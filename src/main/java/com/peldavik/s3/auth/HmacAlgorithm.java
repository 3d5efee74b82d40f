package com.peldavik.s3.auth;

/** Signature MACs; the names are the JCA algorithm names. */
public enum HmacAlgorithm {
  /**
   * The constant names are passed as JCA names, so they must not be renamed.
   */
  HmacSHA1,
  HmacSHA256
}
