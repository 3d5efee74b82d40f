/*
 * Models one certificate signing request with a numeric id, an optional description, the requested
 * subject, a PENDING, APPROVED or REJECTED state, and the fingerprint of any certificate issued
 * for it. Both constructors are private, so in code, instances come only from the Builder.
 */
package com.peldavik.ui.webconsole.shared.certificates;

import java.io.Serializable;

public class CertificateSigningRequest implements Serializable {
  private static final long serialVersionUID = 1L;

  public static class Builder {
    private long csrId;
    private String csrDescription;
    private String subject;
    private CsrState state;
    private String certificateFingerprint;

    public Builder csrId(long csrId) {
      this.csrId = csrId;
      return this;
    }

    public Builder csrDescription(String csrDescription) {
      this.csrDescription = csrDescription;
      return this;
    }

    public Builder subject(String subject) {
      this.subject = subject;
      return this;
    }

    public Builder state(CsrState state) {
      this.state = state;
      return this;
    }

    public Builder certificateFingerprint(String certificateFingerprint) {
      this.certificateFingerprint = certificateFingerprint;
      return this;
    }

    public CertificateSigningRequest build() {
      return new CertificateSigningRequest(this);
    }
  }

  /**
   * Apart from null, which an unset Builder gives, these three constants are the only values state
   * can hold.
   */
  public enum CsrState {
    PENDING, APPROVED, REJECTED
  }

  /**
   * Defaults to 0 when never set, so an unset id cannot be told apart from a real id of 0.
   */
  private long csrId;

  /** Optional description. */
  private String csrDescription;

  /** The subject that the CSR is supposed to sign. */
  private String subject;

  /** State of the CSR. */
  private CsrState state;

  /** Fingerprint of the certificate, if one was issued for this CSR. */
  private String certificateFingerprint;

  private CertificateSigningRequest() {}

  private CertificateSigningRequest(Builder builder) {
    this.csrId = builder.csrId;
    this.csrDescription = builder.csrDescription;
    this.subject = builder.subject;
    this.state = builder.state;
    this.certificateFingerprint = builder.certificateFingerprint;
  }

  public long getCsrId() {
    return csrId;
  }

  public String getCsrDescription() {
    return csrDescription;
  }

  /**
   * Formats the id in decimal: for example, 42 gives "42" and an unset id gives "0".
   */
  public String getCsrIdAsString() {
    return String.valueOf(csrId);
  }

  public String getSubject() {
    return subject;
  }

  public CsrState getState() {
    return state;
  }

  public String getCertificateFingerprint() {
    return certificateFingerprint;
  }
}
