/*
 * Describes a stored certificate: its parsed CertificateSubject, a fingerprint, the subject as a
 * string, and the host and time it was last seen. Fields are set through the chaining Builder and
 * copied once by the Builder constructor. Unset strings stay null and the timestamp stays 0.
 */
package com.peldavik.ui.webconsole.shared.certificates;

import java.io.Serializable;

public class CertificateRecord implements Serializable {

  private static final long serialVersionUID = 1L;

  public static class Builder {
    private CertificateSubject subject;
    private String fingerprint;
    private String subjectString;
    private String lastSeenFromHost;
    /**
     * A count of seconds kept as a long. When unset it is 0, which the getter returns exactly like
     * a real value of 0.
     */
    private long lastSeenTimestampSeconds;

    public Builder subject(CertificateSubject subject) {
      this.subject = subject;
      return this;
    }

    public Builder fingerprint(String fingerprint) {
      this.fingerprint = fingerprint;
      return this;
    }

    public Builder subjectString(String subjectString) {
      this.subjectString = subjectString;
      return this;
    }

    public Builder lastSeenFromHost(String lastSeenFromHost) {
      this.lastSeenFromHost = lastSeenFromHost;
      return this;
    }

    public Builder lastSeenTimestampSeconds(long lastSeenTimestampSeconds) {
      this.lastSeenTimestampSeconds = lastSeenTimestampSeconds;
      return this;
    }

    public CertificateRecord build() {
      return new CertificateRecord(this);
    }
  }

  /**
   * The structured subject and subjectString are set independently; nothing here checks that they
   * describe the same subject.
   */
  private CertificateSubject subject;
  private String fingerprint;
  private String subjectString;
  private String lastSeenFromHost;
  private long lastSeenTimestampSeconds;

  /**
   * Leaves all fields at their defaults: null references and a 0 timestamp.
   */
  public CertificateRecord() {}

  public CertificateRecord(Builder builder) {
    this.subject = builder.subject;
    this.fingerprint = builder.fingerprint;
    this.subjectString = builder.subjectString;
    this.lastSeenFromHost = builder.lastSeenFromHost;
    this.lastSeenTimestampSeconds = builder.lastSeenTimestampSeconds;
  }

  public CertificateSubject getSubject() {
    return subject;
  }

  public String getFingerprint() {
    return fingerprint;
  }

  public String getSubjectString() {
    return subjectString;
  }

  public String getLastSeenFromHost() {
    return lastSeenFromHost;
  }

  public long getLastSeenTimestampSeconds() {
    return lastSeenTimestampSeconds;
  }
}
