/*
 * Carries an access key's id, secret, expiry, type and tenant. It is built through Builder, whose
 * build copies each field into a new instance, or through the no-argument constructor.
 * getKeyStatus derives the key's state from the expiry and the current clock at each call. So the
 * same object can report TIME_LIMITED and later EXPIRED without any change to its fields.
 */
package com.peldavik.ui.webconsole.shared.configs;

import java.io.Serializable;
import java.util.Date;

/** Represents access key credentials */
public class AccessKeyCredentials implements Serializable {
  private static final long serialVersionUID = 1L;

  public enum AccessKeyType {
    GENERAL_ACCESS_KEY,
    DATA_ACCESS_KEY,
    MANAGEMENT_ACCESS_KEY
  }

  public enum Status {
    TIME_UNLIMITED,
    TIME_LIMITED,
    EXPIRED
  }

  public static class Builder {
    private String accessKeyId;
    private String secretAccessKey;
    /**
     * Epoch milliseconds, where 0 is also the value when the builder never sets it. getKeyStatus
     * reads 0 as no expiry.
     */
    private long validUntilTimestampMs;
    private AccessKeyType type;
    private String tenantId;

    public Builder accessKeyId(String accessKeyId) {
      this.accessKeyId = accessKeyId;
      return this;
    }

    public Builder secretAccessKey(String secretAccessKey) {
      this.secretAccessKey = secretAccessKey;
      return this;
    }

    public Builder validUntilTimestampMs(long validUntilTimestampMs) {
      this.validUntilTimestampMs = validUntilTimestampMs;
      return this;
    }

    public Builder type(AccessKeyType type) {
      this.type = type;
      return this;
    }

    public Builder tenantId(String tenantId) {
      this.tenantId = tenantId;
      return this;
    }

    public AccessKeyCredentials build() {
      return new AccessKeyCredentials(this);
    }
  }

  private String accessKeyId;
  private String secretAccessKey;
  private long validUntilTimestampMs;
  private AccessKeyType type;
  private String tenantId;

  public AccessKeyCredentials() {}

  public AccessKeyCredentials(Builder builder) {
    this.accessKeyId = builder.accessKeyId;
    this.secretAccessKey = builder.secretAccessKey;
    this.validUntilTimestampMs = builder.validUntilTimestampMs;
    this.type = builder.type;
    this.tenantId = builder.tenantId;
  }

  public String getAccessKeyId() {
    return accessKeyId;
  }

  public String getSecretAccessKey() {
    return secretAccessKey;
  }

  public long getValidUntilTimestampMs() {
    return validUntilTimestampMs;
  }

  public AccessKeyType getType() {
    return type;
  }

  public String getTenantId() {
    return tenantId;
  }

  /**
   * Example with a clock of 1000: an expiry of 0 gives TIME_UNLIMITED, 999 gives EXPIRED, and 1000
   * or 5000 give TIME_LIMITED because the comparison is strict. A negative expiry always counts as
   * EXPIRED.
   */
  public Status getKeyStatus() {
    if (validUntilTimestampMs == 0) {
      return Status.TIME_UNLIMITED;
    } else if (validUntilTimestampMs < new Date().getTime()) {
      return Status.EXPIRED;
    } else {
      return Status.TIME_LIMITED;
    }
  }
}
