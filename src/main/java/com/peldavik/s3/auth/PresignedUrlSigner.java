/*
 * Builds presigned GET URLs in AWS or Google query-parameter style and checks such URLs against a
 * secret key. Signing gathers method, path, access key, date, timestamp, region, expiry and an
 * unsigned payload into SigningParams and signs only the host header through SigV4Signer. It then
 * reassembles scheme, host, optional port and path around the returned query string. Verification
 * runs the other way: it reads the signing fields back out of the query, rejects incomplete or
 * expired URLs, recomputes the signature over the host of the given URL and compares it with the
 * one in the query.
 */
package com.peldavik.s3.auth;

import com.google.common.base.Strings;
import com.peldavik.s3.acl2.QueryParameter;
import com.peldavik.s3.acl2.QueryParams;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.eclipse.jetty.http.HttpHeader;
import org.eclipse.jetty.http.HttpMethod;

/*
 * Creates presigned GET URLs for AWS and Google S3 endpoints and verifies such URLs.
 */
public class PresignedUrlSigner {
  private static final String COLON = ":";

  private static final String QUESTION_MARK = "?";
  private static final String SCHEME_SEPARATOR = "://";

  private final URL url;
  private final String accessKeyId;
  private final String secretKey;
  private final ZonedDateTime signingTime;
  private final String region;

  private static final HttpMethod method = HttpMethod.GET;
  /**
   * Shared by every instance and read at presign time, so changing it affects the expiry of all
   * URLs signed afterwards; the default 600 gives ten minutes.
   */
  public static int expirySeconds = 600;

  public PresignedUrlSigner(String endpoint, String accessKeyId, String secretKey)
      throws MalformedURLException {
    this(endpoint, accessKeyId, secretKey, ZonedDateTime.now(ZoneOffset.UTC), null);
  }

  /**
   * Lets callers fix the signing time and region; the public constructor uses the current UTC time
   * and derives the region from the endpoint host.
   */
  PresignedUrlSigner(
      String endpoint,
      String accessKeyId,
      String secretKey,
      ZonedDateTime currentTime,
      String regionHint)
      throws MalformedURLException {
    this.url = new URL(endpoint);
    this.accessKeyId = accessKeyId;
    this.secretKey = secretKey;
    this.signingTime = currentTime;
    if (regionHint != null) {
      this.region = regionHint;
    } else {
      this.region = SigV4Signer.extractRegion(url.getHost());
    }
  }

  public ExpiringValue presignAws() {
    return presign(S3Implementation.AWS);
  }

  public ExpiringValue presignGoogle() {
    return presign(S3Implementation.GOOGLE);
  }

  private ExpiringValue presign(S3Implementation impl) {
    String timeStr = SigV4Signer.formatAmzDate(signingTime);
    SigningParams params = new SigningParams();
    params.setHttpMethod(method.name());
    params.setPath(url.getPath());
    params.setAccessKeyId(accessKeyId);
    params.setDate(SigV4Signer.formatDateStamp(signingTime));
    params.setTimestamp(timeStr);
    params.setRegion(region);
    params.setExpires(expirySeconds);
    params.setPayloadHash("UNSIGNED-PAYLOAD");
    SigV4Signer signer = new SigV4Signer(params, secretKey, null);
    String hostname = hostAndPort(url);
    // A TreeMap keeps header names sorted; only host is signed, so the signed-headers list here is
    // just [host].
    Map<String, String> signedHeaders = new TreeMap<>();
    signedHeaders.put(HttpHeader.HOST.lowerCaseName(), hostname);
    params.setSignedHeaders(
        signedHeaders.keySet().stream().collect(Collectors.toList()));

    String queryParamsStr;
    StringBuilder signedUrl;
    if (impl == S3Implementation.AWS) {
      // The endpoint's own query is passed to the signer and not appended separately, so the
      // returned string forms the URL's whole query.
      queryParamsStr = signer.presignAws(signedHeaders, url.getQuery());
    } else if (impl == S3Implementation.GOOGLE) {
      queryParamsStr = signer.presignGoog(signedHeaders, url.getQuery());
    } else {
      throw new IllegalArgumentException("Unsupported S3 implementation for presigned URL creation");
    }
    signedUrl = new StringBuilder();
    // Userinfo and fragment of the endpoint are not carried over; only protocol, host, explicit
    // port, path and the signed query appear.
    signedUrl.append(url.getProtocol())
        .append(SCHEME_SEPARATOR)
        .append(url.getHost())
        .append(url.getPort() == -1 ? "" : COLON + url.getPort())
        .append(url.getPath())
        .append(QUESTION_MARK)
        .append(queryParamsStr);
    // Expiry is in epoch milliseconds, e.g. with the default 600 seconds the value lies 600,000 ms
    // after signingTime.
    ZonedDateTime expiryTime = signingTime.plusSeconds(expirySeconds);
    return new ExpiringValue(
        signedUrl.toString(), expiryTime.toInstant().toEpochMilli());
  }

  private static String hostAndPort(URL url) {
    return url.getHost() + (url.getPort() == -1 ? "" : COLON + url.getPort());
  }

  public static boolean verifyPresignedUrl(
      URL url, String secretKey, long now, int toleranceMs) {
    try {
      // parse query parameters
      QueryParams queryParams = new QueryParams(url.getQuery());

      // Extract parameters required for signature
      SigningParams params = parseSigningParams(url.getPath(), queryParams);
      // An incomplete set, e.g. one with no signature or no credential date, becomes an
      // IllegalArgumentException, which the RuntimeException catch passes through unchanged.
      if (!params.isCompleteForPresigned()) {
        throw new IllegalArgumentException("Invalid external presinged S3 URL");
      }

      // Check timestamp validity (the timestamp and expires are seconds, now milliseconds)
      long timestampValue = SigV4Signer.parseAmzDate(params.getTimestamp());
      // Example: timestamp 1000 s, expires 600 s and tolerance 5000 ms give a deadline of
      // 1,605,000 ms, and any now beyond that returns false without computing a signature.
      if (now > (timestampValue + params.getExpires()) * 1000L + toleranceMs) {
        return false;
      }

      // Now, sign the signedHeaders and see if the signature matches
      SigV4Signer signer = new SigV4Signer(params, secretKey, null);
      Map<String, String> signedHeaders = new HashMap<>();
      assert url.getQuery().toLowerCase().contains("signedheaders=host&");
      // query has signedHeaders=host which is allowed
      signedHeaders.put("host", hostAndPort(url));

      // calculate signature from the query parameters
      String computedSignature = signer.computeSignature(signedHeaders, queryParams);
      return computedSignature.equals(params.getSignature());
    } catch (RuntimeException e) {
      throw e;
    } catch (Exception e) {
      // Crypto and encoding failures (NoSuchAlgorithmException, InvalidKeyException,
      // UnsupportedEncodingException, thrown undeclared by SigningUtils.hmac) are rethrown
      // unchecked with a generic message.
      throw new IllegalArgumentException(
          "Encountered error while verifying external location url");
    }
  }

  /**
   * Chooses the AWS parameter set when X_AMZ_SIGNATURE is present, otherwise the Google set when
   * X_GOOGLE_ALGORITHM is present, and throws for anything else. Parameters absent from the query
   * leave the SigningParams defaults in place, such as the configured default expiry.
   */
  private static SigningParams parseSigningParams(String urlPath, QueryParams queryParams) {
    SigningParams params = new SigningParams();
    params.setHttpMethod(method.name());
    params.setPayloadHash("UNSIGNED-PAYLOAD");
    params.setPath(urlPath);
    String[] credentialValues = null;
    if (queryParams.containsParam(QueryParameter.X_AMZ_SIGNATURE)) {
      // parse to determine authentication type
      if (queryParams.containsParam(QueryParameter.X_AMZ_CREDENTIAL)
          && !Strings.isNullOrEmpty(
          queryParams.getFirstValue(QueryParameter.X_AMZ_CREDENTIAL))) {
        // The credential value is URL-decoded before splitting on "/", so an encoded separator
        // still splits.
        String csvString = URLDecoder.decode(queryParams.getFirstValue(QueryParameter.X_AMZ_CREDENTIAL), StandardCharsets.UTF_8);
        credentialValues = csvString.split("/");
      }
      if (queryParams.containsParam(QueryParameter.X_AMZ_SIGNATURE)) {
        params.setSignature(queryParams.getFirstValue(QueryParameter.X_AMZ_SIGNATURE));
      }
      if (queryParams.containsParam(QueryParameter.X_AMZ_SIGNEDHEADERS)) {
        params.setSignedHeaders(
            new ArrayList<>(queryParams.getAllValues(QueryParameter.X_AMZ_SIGNEDHEADERS)));
      }
      if (queryParams.containsParam(QueryParameter.X_AMZ_DATE)) {
        params.setTimestamp(queryParams.getFirstValue(QueryParameter.X_AMZ_DATE));
      }
      if (queryParams.containsParam(QueryParameter.X_AMZ_EXPIRES)) {
        params.setExpires(
            Integer.parseInt(queryParams.getFirstValue(QueryParameter.X_AMZ_EXPIRES)));
      }
    } else if (queryParams.containsParam(QueryParameter.X_GOOGLE_ALGORITHM)) {
      if (queryParams.containsParam(QueryParameter.X_GOOGLE_CREDENTIAL)
          && !Strings.isNullOrEmpty(
          queryParams.getFirstValue(QueryParameter.X_GOOGLE_CREDENTIAL))) {
        String csvString = URLDecoder.decode(queryParams.getFirstValue(QueryParameter.X_GOOGLE_CREDENTIAL), StandardCharsets.UTF_8);
        credentialValues = csvString.split("/");
      }
      if (queryParams.containsParam(QueryParameter.X_GOOGLE_SIGNATURE)) {
        params.setSignature(queryParams.getFirstValue(QueryParameter.X_GOOGLE_SIGNATURE));
      }
      if (queryParams.containsParam(QueryParameter.X_GOOGLE_SIGNED_HEADERS)) {
        params.setSignedHeaders(
            new ArrayList<>(
                queryParams.getAllValues(QueryParameter.X_GOOGLE_SIGNED_HEADERS)));
      }
      if (queryParams.containsParam(QueryParameter.X_GOOGLE_DATE)) {
        params.setTimestamp(queryParams.getFirstValue(QueryParameter.X_GOOGLE_DATE));
      }
      if (queryParams.containsParam(QueryParameter.X_GOOGLE_EXPIRES)) {
        params.setExpires(
            Integer.parseInt(queryParams.getFirstValue(QueryParameter.X_GOOGLE_EXPIRES)));
      }
    } else {
      throw new IllegalArgumentException(
          "Unsupported external location for S3 query authentication");
    }

    // The credential scope is expected to have five slash-separated parts, of which only the first
    // three are used, e.g. "a/b/c/d/e" gives access key a, date b and region c.
    assert credentialValues != null && credentialValues.length == 5;
    params.setAccessKeyId(credentialValues[0]);
    params.setDate(credentialValues[1]);
    params.setRegion(credentialValues[2]);
    return params;
  }
}
