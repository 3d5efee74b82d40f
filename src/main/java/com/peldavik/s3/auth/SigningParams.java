/*
 * Mutable holder for SigV4 signing inputs, filled through setters either when presigning a URL or
 * when parsing one. Two checks report whether enough fields are set for query-based or
 * header-based signing.
 */
package com.peldavik.s3.auth;

import com.google.common.base.Strings;
import com.peldavik.s3.S3Config;

import java.util.List;

public class SigningParams {
  private String accessKeyId = "";
  private String date = "";
  /**
   * Read from S3Config each time an instance is created, and kept whenever parsing finds no expiry
   * parameter.
   */
  private int expiresSeconds = S3Config.DEFAULT_EXPIRES_SECONDS.get(); // Default value
  /**
   * Null means no signed headers were set, which both completeness checks reject; an empty list
   * counts as set.
   */
  private List<String> signedHeaders = null;
  private String signature = "";
  private String region = "";
  private String timestamp = "";
  private String payloadHash = "";
  /**
   * httpMethod must be non-empty, but path may be empty as long as it is not null.
   */
  private String httpMethod = null;
  private String path = null;

  /**
   * Requires a signature on top of the header-based check's fields; neither check looks at region,
   * timestamp or expiry, so an empty region still passes.
   */
  public boolean isCompleteForPresigned() {
    return !accessKeyId.isEmpty()
        && !signature.isEmpty()
        && signedHeaders != null
        && !date.isEmpty()
        && !payloadHash.isEmpty()
        && !Strings.isNullOrEmpty(httpMethod)
        && path != null;
  }

  /**
   * Checks the same fields as the presigned check except the signature.
   */
  public boolean isCompleteForHeaders() {
    return !accessKeyId.isEmpty()
        && signedHeaders != null
        && !date.isEmpty()
        && !payloadHash.isEmpty()
        && !Strings.isNullOrEmpty(httpMethod)
        && path != null;
  }

  public String getAccessKeyId() {
    return accessKeyId;
  }

  public void setAccessKeyId(String accessKeyId) {
    this.accessKeyId = accessKeyId;
  }

  public String getDate() {
    return date;
  }

  public void setDate(String date) {
    this.date = date;
  }

  public int getExpires() {
    return expiresSeconds;
  }

  public void setExpires(int expires) {
    this.expiresSeconds = expires;
  }

  public List<String> getSignedHeaders() {
    return signedHeaders;
  }

  public void setSignedHeaders(List<String> signedHeaders) {
    this.signedHeaders = signedHeaders;
  }

  public String getSignature() {
    return signature;
  }

  public void setSignature(String signature) {
    this.signature = signature;
  }

  public String getRegion() {
    return region;
  }

  public void setRegion(String region) {
    this.region = region;
  }

  public String getTimestamp() {
    return timestamp;
  }

  public void setTimestamp(String timestamp) {
    this.timestamp = timestamp;
  }

  public String getPayloadHash() {
    return payloadHash;
  }

  public void setPayloadHash(String payloadHash) {
    this.payloadHash = payloadHash;
  }

  public String getHttpMethod() {
    return httpMethod;
  }

  public void setHttpMethod(String httpMethod) {
    this.httpMethod = httpMethod;
  }

  public String getPath() {
    return path;
  }

  public void setPath(String path) {
    this.path = path;
  }
}
