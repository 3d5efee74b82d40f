package com.peldavik.s3.auth;

import java.io.IOException;
import java.util.Map;

/**
 * Interface of Peldavik S3 credential store backends.
 * These objects, one for each implementation, need to implement the following methods.
 */
public interface CredentialStore {

  /**
   * Maps access key ids to secret keys.
   */
  Map<String, String> getAccessKeys() throws IOException;

  String getConfiguration();

  String getEndpoint();

}
