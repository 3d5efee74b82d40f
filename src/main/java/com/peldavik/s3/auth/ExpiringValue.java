/*
 * An immutable pair of a string value and a timestamp; nothing here checks or enforces expiry.
 */
package com.peldavik.s3.auth;

public class ExpiringValue {
  private final String value;
  private final long timestamp;

  public ExpiringValue(String value, long timestamp) {
    this.value = value;
    this.timestamp = timestamp;
  }

  public String getValue() {
    return value;
  }

  public long getTimestamp() {
    return timestamp;
  }

}
