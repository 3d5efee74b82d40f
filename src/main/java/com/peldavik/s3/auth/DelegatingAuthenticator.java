/*
 * Routes S3 request authentication to a per-version authenticator, one for V2 and one for V4, both
 * built over the same user database. For a request, the first authenticator whose canAuthenticate
 * accepts the headers and query parameters does the work, and if none does the request is treated
 * as anonymous. For POST policies the version comes from the policy itself, expiry is checked
 * against the current clock, and the matching authenticator resolves the principal.
 */
package com.peldavik.s3.auth;

import com.google.common.collect.ImmutableMap;
import com.peldavik.foundation.Clock;
import com.peldavik.s3.acl.S3Path;
import com.peldavik.s3.acl2.PostPolicy;
import com.peldavik.s3.acl2.QueryParams;
import com.peldavik.s3.acl2.S3ErrorCode;
import com.peldavik.s3.acl2.S3Exception;

import jakarta.servlet.http.HttpServletRequest;

import java.io.UnsupportedEncodingException;
import java.util.Map;

import lombok.SneakyThrows;

public class DelegatingAuthenticator implements SignatureAuthenticator {
  private final AuthProvider userDatabase;
  /**
   * Guava's ImmutableMap keeps insertion order, so V2 is always probed before V4 in both
   * authenticate and canAuthenticate.
   */
  private final ImmutableMap<SignatureVersion, SignatureAuthenticator> authenticators;

  public DelegatingAuthenticator(AuthProvider userDatabase) {
    this.userDatabase = userDatabase;
    this.authenticators =
        ImmutableMap.of(
            SignatureVersion.V2, new SigV2Authenticator(userDatabase),
            SignatureVersion.V4, new SigV4Authenticator(userDatabase));
  }

  @Override
  public AuthContext authenticate(
      HttpServletRequest request,
      S3Path s3Path,
      Map headers,
      QueryParams queryParams) throws UnsupportedEncodingException {
    for (SignatureAuthenticator authenticator : authenticators.values()) {
      if (authenticator.canAuthenticate(headers, queryParams)) {
        return authenticator.authenticate(request, s3Path, headers, queryParams);
      }
    }
    // No version's header or query pattern matched, so the request falls through to the anonymous
    // context instead of failing.
    return AuthContext.getAnonymous();
  }

  @Override
  public boolean canAuthenticate(Map headers, QueryParams queryParams) {
    for (SignatureAuthenticator authenticator : authenticators.values()) {
      if (authenticator.canAuthenticate(headers, queryParams)) {
        return true;
      }
    }
    return false;
  }

  @Override
  @SneakyThrows
  public S3Principal resolvePrincipal(PostPolicy postPolicy, String signatureV4, String input) {
    SignatureVersion sigVersion = postPolicy.getSignatureVersion();
    // A policy whose version has no registered authenticator, such as None, is rejected before its
    // expiry is looked at.
    if (!authenticators.containsKey(sigVersion)) {
      throw new S3Exception(S3ErrorCode.InvalidSecurity);
    }

    postPolicy.checkExpiration(Clock.currentTimeMillis());
    return authenticators.get(postPolicy.getSignatureVersion())
        .resolvePrincipal(postPolicy, signatureV4, input);
  }

  @Override
  public AuthProvider getUserDatabase() {
    return userDatabase;
  }
}
