package com.peldavik.s3.auth;

import com.peldavik.foundation.ErrorResponseException;

import java.util.Map;

/**
 * Interface of authentication backends.
 * Implementations need to implement the methods listed.
 */
public interface AuthProvider {

  /**
   * Returns the secret key for an access key id.
   */
  String lookupSecretKey(String accessKeyId) throws ErrorResponseException;

  S3Principal authenticate(String accessKeyId);

  String lookupTenantDomain(String accessKeyId);

  default void start() {
  }

  default String getStatus() {
    return "not implemented";
  }

  default String getDescription() {
    return "not implemented";
  }

  /**
   * Return the user directory, if available.
   */
  default Map<String, UserRecord> getUserDirectory() { return null; }
}
