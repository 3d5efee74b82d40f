/*
 * Declares what each signing scheme provides, so DelegatingAuthenticator can ask the schemes in
 * turn which one claims a request, then pass the request or a POST policy to that scheme.
 */
package com.peldavik.s3.auth;

import com.peldavik.s3.acl.S3Path;
import com.peldavik.s3.acl2.PostPolicy;
import com.peldavik.s3.acl2.QueryParams;

import jakarta.servlet.http.HttpServletRequest;

import java.io.UnsupportedEncodingException;
import java.util.Map;

/**
 * One request-signing scheme. canAuthenticate decides whether authenticate applies to a request.
 */
public interface SignatureAuthenticator {
  AuthContext authenticate(
      HttpServletRequest request, S3Path s3Path, Map<String, String> headers, QueryParams queryParams)
      throws UnsupportedEncodingException;

  boolean canAuthenticate(Map<String, String> headers, QueryParams queryParams);

  /**
   * DelegatingAuthenticator calls this only after it has checked the policy's signature version
   * and expiry, and it passes its arguments on unchanged.
   */
  S3Principal resolvePrincipal(PostPolicy postPolicy, String signatureV4, String accessKeyId);

  AuthProvider getUserDatabase();
}
