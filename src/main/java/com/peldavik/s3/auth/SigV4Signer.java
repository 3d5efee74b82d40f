/*
 * Computes AWS Signature Version 4 signatures with HMAC-SHA256. An instance derives its signing
 * key and credential scope once, from SigningParams and a secret. Each signature is built by
 * writing a canonical request, hashing it into a string to sign, and taking the HMAC of that
 * string with the key. The result goes into an Authorization header or is appended to a presigned
 * query, using either x-amz or X-Goog parameter names. The static sign method fills SigningParams
 * from a Jetty request, signs an unsigned payload and writes the headers onto the request.
 */
package com.peldavik.s3.auth;

import com.google.common.base.Charsets;
import com.google.common.base.Strings;
import com.peldavik.s3.acl2.QueryParameter;
import com.peldavik.s3.acl2.QueryParams;
import com.peldavik.util.Codec;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.eclipse.jetty.client.api.Request;

public class SigV4Signer {

  public static final String ALGORITHM = "AWS4-HMAC-SHA256";

  // Request header names
  private static final String AUTHORIZATION_HEADER = "Authorization";
  /**
   * Header names are lower case because they are used as they are in the canonical request and in
   * the signed header list.
   */
  private static final String DATE_HEADER = "date";
  private static final String HOST_HEADER = "host";
  /**
   * Sent as the payload hash when the body is not hashed.
   */
  static final String UNSIGNED_PAYLOAD = "UNSIGNED-PAYLOAD";
  private static final String CONTENT_SHA256_HEADER = "x-amz-content-sha256";
  private static final String AMZ_DATE_HEADER = "x-amz-date";
  private static final String CONTENT_TYPE_HEADER = "Content-Type";

  //Request header values
  private static final String OCTET_STREAM_TYPE = "application/octet-stream";
  private static final String TERMINATOR = "aws4_request";
  private static final String AMPERSAND = "&";

  // Time formats
  private static final DateTimeFormatter AMZ_DATE_FORMAT = DateTimeFormatter
      .ofPattern("yyyyMMdd'T'HHmmss'Z'").withZone(ZoneId.of("GMT"));
  /**
   * Locale.US keeps day and month names in English whatever the default locale is.
   */
  static final DateTimeFormatter HTTP_DATE_FORMAT = DateTimeFormatter
      .ofPattern("EEE, dd MMM yyyy HH':'mm':'ss 'GMT'", Locale.US).withZone(ZoneId.of("GMT"));
  // TODO make sure all S3 server messages use GMT
  private static final DateTimeFormatter DATE_FORMAT = DateTimeFormatter
      .ofPattern("yyyyMMdd");

  private final SigningParams signingParams;
  private final byte[] signingKey;
  private final String secretKey;
  private final String scope;
  /**
   * Fills the service position of the scope and of the key chain, after the region taken from
   * SigningParams.
   */
  private final String region;


  /**
   * The signature is left out here because it can only be computed over the finished query;
   * PRESIGNED_SIGNATURE_FORMAT appends it afterwards.
   */
  private static final String PRESIGNED_QUERY_FORMAT =
      QueryParameter.X_AMZ_ALGORITHM + "=%s&" +
      QueryParameter.X_AMZ_CREDENTIAL + "=%s&" +
      QueryParameter.X_AMZ_DATE + "=%s&" +
      QueryParameter.X_AMZ_EXPIRES + "=%s&" +
      QueryParameter.X_AMZ_SIGNEDHEADERS + "=%s";

  private static final String PRESIGNED_SIGNATURE_FORMAT = "%s&" +
      QueryParameter.X_AMZ_SIGNATURE + "=%s";

  private static final String SERVICE_NAME = "s3";

  // query param names the same, except for "x-amz" to "x-goog"
  private static final String GOOG_PRESIGNED_QUERY_FORMAT = "X-Goog-Algorithm=%s&" +
      "X-Goog-Credential=%s&" +
      "X-Goog-Date=%s&" +
      "X-Goog-Expires=%s&" +
      "X-Goog-SignedHeaders=%s";

  private static final String GOOG_SIGNATURE_FORMAT = "%s&" +
      "X-Goog-Signature=%s";

  /**
   * region must be assigned before deriveSigningKey and buildScope because both read it. A null or
   * empty value becomes "s3".
   */
  public SigV4Signer(SigningParams signingParams, String secretKey, String region) {
    this.signingParams = signingParams;
    this.secretKey = secretKey;
    this.region = Strings.isNullOrEmpty(region) ? SERVICE_NAME : region;
    this.signingKey = deriveSigningKey(signingParams);
    this.scope = buildScope();
  }

  private String buildScope() {
    return signingParams.getDate() + "/" +
        signingParams.getRegion() + "/" +
        region + "/" + TERMINATOR;
  }


  /**
   * Each step uses the previous result as the HMAC-SHA256 key. The secret prefixed with "AWS4"
   * signs the date. That result signs the region from SigningParams, the next signs the region
   * field, and the last signs "aws4_request".
   */
  private byte[] deriveSigningKey(SigningParams signingParams) {
    byte[] kDate = SigningUtils.hmac(
        signingParams.getDate().getBytes(Charsets.UTF_8),
        ("AWS4" + secretKey).getBytes(Charsets.UTF_8), HmacAlgorithm.HmacSHA256);
    byte[] kRegion = SigningUtils.hmac(
        signingParams.getRegion().getBytes(Charsets.UTF_8), kDate,
        HmacAlgorithm.HmacSHA256);
    byte[] kService = SigningUtils.hmac(region.getBytes(Charsets.UTF_8),
        kRegion, HmacAlgorithm.HmacSHA256);
    byte[] kSigning = SigningUtils.hmac(TERMINATOR.getBytes(Charsets.UTF_8),
        kService, HmacAlgorithm.HmacSHA256);
    return kSigning;
  }

  String computeSignature(Map<String,String> headers, QueryParams queryParameters) {
    String canonicalRequest =
        buildCanonicalRequest(headers, queryParameters);
    String stringToSign =
        buildStringToSign(scope, canonicalRequest);
    return hmacSha256Hex(stringToSign);
  }

  /**
   * The 32-byte HMAC-SHA256 result becomes 64 lower-case hex characters.
   */
  String hmacSha256Hex(String message) {
    byte[] result = SigningUtils.hmac(message.getBytes(Charsets.UTF_8), signingKey,
        HmacAlgorithm.HmacSHA256);
    return Codec.toHex(result).toLowerCase();
  }

  /**
   * The lines are the method, the encoded path, the canonical query string, the header block and
   * the payload hash. No newline is added after the query string, so QueryParams must supply it.
   */
  private String buildCanonicalRequest(Map<String, String> headers,
                                       QueryParams queryParameters) {
    StringBuilder canonicalRequest = new StringBuilder(
        signingParams.getHttpMethod() + "\n");
    canonicalRequest.append(SigningUtils.urlEncode(signingParams.getPath(), true) + "\n");
    canonicalRequest.append(queryParameters.canonicalQueryString());
    appendCanonicalHeaders(headers,
        signingParams.getSignedHeaders(), canonicalRequest);
    canonicalRequest.append(signingParams.getPayloadHash());
    return canonicalRequest.toString();
  }

  /**
   * Headers are written in the order of signedHeaders, so that list must already be sorted, as
   * sign does. A signed header that is absent from the map gets an empty value. For signedHeaders
   * [date, host], this appends "date:v1", "host:v2", a blank line and "date;host", each ending in
   * a newline.
   */
  private static void appendCanonicalHeaders(Map<String,String> headers,
                                             List<String> signedHeaders,
                                             StringBuilder requestString) {
    StringBuilder signedHeadersStringBuilder = new StringBuilder();
    for (String header : signedHeaders) {
      if ("content-type".equals(header)) {
        requestString.append(header + ":" + headers.getOrDefault(header, "").trim() + "\n");
      } else {
        requestString.append(header + ":" + headers.getOrDefault(header, "").trim() + "\n");
      }
      if (signedHeadersStringBuilder.length() > 0) {
        signedHeadersStringBuilder.append(";");
      }
      signedHeadersStringBuilder.append(header);
    }
    requestString.append("\n");
    String signedHeadersString = signedHeadersStringBuilder.toString();
    requestString.append(signedHeadersString + "\n");
  }

  /**
   * The canonical request passed in is hashed here with SHA-256. The string to sign holds the
   * algorithm, the timestamp, the scope and that lower-case hex digest, one per line.
   */
  private String buildStringToSign(String scope, String hashedRequest) {
    StringBuilder stringToSign = new StringBuilder(ALGORITHM + "\n");
    stringToSign.append(signingParams.getTimestamp() + "\n");
    stringToSign.append(scope + "\n");
    stringToSign.append(Codec.toHex(SigningUtils.sha256(hashedRequest)).toLowerCase());
    return stringToSign.toString();
  }

  String getScope() {
    return scope;
  }

  byte[] getSigningKey() {
    return signingKey;
  }

  /**
   * The credential is URL-encoded, so its slashes become %2F in the query.
   */
  public String presignAws(Map<String, String> headers, String baseQuery) {
    String presignedQuery =
        String.format(PRESIGNED_QUERY_FORMAT, ALGORITHM,
            URLEncoder.encode(signingParams.getAccessKeyId() + "/" +
                signingParams.getDate() + "/" + signingParams.getRegion() + "/" +
                region + "/" + TERMINATOR, StandardCharsets.UTF_8),
            signingParams.getTimestamp(),
            signingParams.getExpires(),
            String.join(";", signingParams.getSignedHeaders()));
    // The base query and the presigned parameters are combined, signed and returned together.
    String fullQuery;
    // Parameters from baseQuery come first, joined to the presigned parameters with an ampersand.
    if (!Strings.isNullOrEmpty(baseQuery)) {
      fullQuery = baseQuery + AMPERSAND + presignedQuery;
    } else {
      fullQuery = presignedQuery;
    }

    // The combined query is canonicalized, so any parameters in baseQuery are signed too.
    QueryParams params = new QueryParams(fullQuery);
    String signature = computeSignature(headers, params);
    // The signature is appended last, outside the query it was computed over.
    return String.format(PRESIGNED_SIGNATURE_FORMAT, fullQuery, signature);
  }

  /**
   * Works like presignAws but with X-Goog parameter names. The algorithm value and the
   * aws4_request scope stay the same.
   */
  public String presignGoog(Map<String, String> headers, String baseQuery) {
    String presignedQuery =
        String.format(GOOG_PRESIGNED_QUERY_FORMAT,
            ALGORITHM,
            URLEncoder.encode(signingParams.getAccessKeyId() + "/" +
                signingParams.getDate() + "/" + signingParams.getRegion() + "/" +
                region + "/" + TERMINATOR, StandardCharsets.UTF_8),
            signingParams.getTimestamp(),
            signingParams.getExpires(),
            String.join(";", signingParams.getSignedHeaders()));
    // The base query and the presigned parameters are combined, signed and returned together.
    String fullQuery;
    if (!Strings.isNullOrEmpty(baseQuery)) {
      fullQuery = baseQuery + AMPERSAND + presignedQuery;
    } else {
      fullQuery = presignedQuery;
    }
    QueryParams params = new QueryParams(fullQuery);

    String signature = computeSignature(headers, params);
    return String.format(GOOG_SIGNATURE_FORMAT,
        fullQuery,
        signature);
  }

  /**
   * Produces "AWS4-HMAC-SHA256 Credential=<key>/<scope>,SignedHeaders=<list>,Signature=<hex>",
   * with no spaces after the commas.
   */
  public String buildAuthorizationHeader(Map<String,String> headers,
                                         QueryParams queryParameters) {
    assert signingParams.isCompleteForHeaders();

    return ALGORITHM + " " +
        "Credential=" + signingParams.getAccessKeyId() + "/" +
        signingParams.getDate() + "/" +
        signingParams.getRegion() + "/" + region + "/" + TERMINATOR + "," +
        "SignedHeaders=" + String.join(";", signingParams.getSignedHeaders()) + "," +
        "Signature=" + computeSignature(headers, queryParameters);
  }

  public static void sign(Request request, String accessKeyId, String secretKey) {
    try {
      String host = getHostHeaderValue(request);

      // The body is never hashed, so the signature does not cover it.
      String payloadHash = UNSIGNED_PAYLOAD;
      // A single instant feeds the HTTP date, the amz date and the date stamp, so the headers and
      // the scope agree.
      ZonedDateTime now = ZonedDateTime.now(ZoneOffset.UTC);
      // An endpoint without ".s3." gives an empty region.
      String region = extractRegion(request.getHost());

      String httpDate = formatHttpDate(now);
      String amzDate = formatAmzDate(now);

      SigningParams signingParams = new SigningParams();
      signingParams.setHttpMethod(request.getMethod());
      signingParams.setPath(request.getPath());
      signingParams.setAccessKeyId(accessKeyId);
      signingParams.setDate(formatDateStamp(now));
      signingParams.setTimestamp(amzDate);
      signingParams.setPayloadHash(payloadHash);
      signingParams.setRegion(region);

      Map<String, String> headers = new HashMap<>();
      headers.put(DATE_HEADER, httpDate);
      headers.put(HOST_HEADER, host);
      headers.put(CONTENT_SHA256_HEADER, payloadHash);
      headers.put(AMZ_DATE_HEADER, amzDate);

      Map<String, String> readOnlyHeaders = Collections.unmodifiableMap(headers);

      // All four map keys are signed, in sorted order: date, host, x-amz-content-sha256,
      // x-amz-date. Content-Type is set on the request below but is not signed.
      List<String> signedHeaders = new ArrayList<>();
      signedHeaders.addAll(readOnlyHeaders.keySet());
      Collections.sort(signedHeaders);
      signingParams.setSignedHeaders(signedHeaders);

      // A null region makes the service component "s3".
      SigV4Signer sv4Signer = new SigV4Signer(signingParams, secretKey, null);
      String authorization =
          sv4Signer.buildAuthorizationHeader(readOnlyHeaders, new QueryParams(request.getURI().getQuery()));

      request.headers(h -> {
        h.put(HOST_HEADER, host);
        h.put(DATE_HEADER, formatHttpDate(now));
        h.put(AMZ_DATE_HEADER, formatAmzDate(now));
        h.put(AUTHORIZATION_HEADER, authorization);
        h.put(CONTENT_SHA256_HEADER, payloadHash);
        h.put(CONTENT_TYPE_HEADER, OCTET_STREAM_TYPE);
      });
    } catch (RuntimeException e) {
      // Unchecked exceptions pass through unchanged; only checked ones are wrapped below.
      throw e;
    } catch (Exception e) {
      // InvalidKeyException, NoSuchAlgorithmException or UnsupportedEncodingException, thrown
      // undeclared by SigningUtils.hmac.
      throw new IllegalArgumentException(
          String.format("S3 %s to %s encountered internal server error %s ", request.getMethod(), request.getURI(), e.getMessage()));
    }
  }

  /**
   * The port is kept only when the URI text itself contains host:port. A URI written with h:9000
   * and port 9000 gives "h:9000", while a URI with no explicit port gives just the host.
   */
  static String getHostHeaderValue(Request request) {
    String host;
    if (request.getPort() > 0
        && request.getURI().toString().contains(request.getHost() + ":" + request.getPort())) {
      host = request.getHost() + ":" + request.getPort();
    } else {
      host = request.getHost();
    }
    return host;
  }

  /**
   * The search runs on the lower-cased text, so ".S3." matches too. For a host x.s3.r1.y,
   * hostStart points past ".s3.", and the label up to the next dot, r1, is returned.
   */
  static String extractRegion(String endpoint) {
    if (endpoint.contains(".s3.") || endpoint.contains(".S3.")) {
      int hostStart = endpoint.toLowerCase().indexOf(".s3.") + 4;
      int hostEnd = endpoint.indexOf('.', hostStart);
      return endpoint.substring(hostStart, hostEnd);
    } else {
      return "";
    }
  }

  public static String formatHttpDate(ZonedDateTime d) {
    return d.format(HTTP_DATE_FORMAT);
  }

  public static String formatAmzDate(ZonedDateTime d) {
    return d.format(AMZ_DATE_FORMAT);
  }

  public static String formatDateStamp(ZonedDateTime d) {
    return d.format(DATE_FORMAT);
  }

  /**
   * Returns epoch seconds, not milliseconds. Text that does not match the yyyyMMdd'T'HHmmss'Z'
   * pattern becomes an IllegalArgumentException.
   */
  public static long parseAmzDate(String dateText) {
    try {
      ZonedDateTime t = ZonedDateTime.parse(dateText, AMZ_DATE_FORMAT);
      return t.toEpochSecond();
    } catch (DateTimeParseException e) {
      throw new IllegalArgumentException(
          "Cannot parse epoch second from the date " + dateText);
    }
  }
}
