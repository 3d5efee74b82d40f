/*
 * Returns the result of adding a certificate: the stored Certificate together with a fingerprint
 * string and a subject string. A Builder collects the three values and build() copies them. The
 * public no-arg constructor leaves all three null.
 */
package com.peldavik.ui.webconsole.shared.certificates;

import java.io.Serializable;

public class AddCertificateResponse implements Serializable {
  private static final long serialVersionUID = 1L;

  /**
   * Setters chain and may be called in any order; anything not set is null after build().
   */
  public static class Builder {
    private Certificate certificate;
    private String fingerprint;
    private String subjectString;

    public Builder certificate(Certificate certificate) {
      this.certificate = certificate;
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

    public AddCertificateResponse build() {
      return new AddCertificateResponse(this);
    }
  }

  private Certificate certificate;
  private String fingerprint;
  private String subjectString;

  public AddCertificateResponse() {}

  private AddCertificateResponse(Builder builder) {
    this.certificate = builder.certificate;
    this.fingerprint = builder.fingerprint;
    this.subjectString = builder.subjectString;
  }

  public Certificate getCertificate() {
    return certificate;
  }

  public String getFingerprint() {
    return fingerprint;
  }

  public String getSubjectString() {
    return subjectString;
  }
}
