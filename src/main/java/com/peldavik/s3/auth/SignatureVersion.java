/*
 * Versions keying authenticator selection; only V2 and V4 have registered authenticators.
 */
package com.peldavik.s3.auth;

public enum SignatureVersion {
  None,
  V2,
  V4
}
