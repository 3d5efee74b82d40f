/*
 * Carries the inputs for adding a certificate: an optional subject, certificate chain, private key
 * and CSR id. Callers fill a Builder and call build(), which copies the four values. The public
 * no-arg constructor leaves the strings null and csrId at 0.
 */
package com.peldavik.ui.webconsole.shared.certificates;

import java.io.Serializable;

import javax.annotation.Nullable;

public class AddCertificateRequest implements Serializable {
  private static final long serialVersionUID = 1L;

  /**
   * Setters return the Builder so calls chain; calling a setter again overwrites the earlier value
   * for that field.
   */
  public static class Builder {
    private String subject;
    private String certificate;
    private String key;
    /**
     * A plain long, so an unset CSR id reads as 0 rather than null, and getters cannot tell "not
     * set" from an explicit 0.
     */
    private long csrId;

    public Builder subject(String subject) {
      this.subject = subject;
      return this;
    }

    public Builder certificate(String certificate) {
      this.certificate = certificate;
      return this;
    }

    public Builder key(String key) {
      this.key = key;
      return this;
    }

    public Builder csrId(long csrId) {
      this.csrId = csrId;
      return this;
    }

    public AddCertificateRequest build() {
      return new AddCertificateRequest(this);
    }
  }

  /** Copy of specified subject. Optional. */
  @Nullable private String subject;

  /** Certificate chain to add. Optional. */
  @Nullable private String certificate;

  /** Private key belonging to the specified certificate. Optional. */
  @Nullable private String key;

  /** csr_id of the csr that this request should be added for. Optional. */
  private long csrId;

  public AddCertificateRequest() {}

  private AddCertificateRequest(Builder builder) {
    this.subject = builder.subject;
    this.certificate = builder.certificate;
    this.key = builder.key;
    this.csrId = builder.csrId;
  }

  public String getSubject() {
    return subject;
  }

  public String getCertificate() {
    return certificate;
  }

  public String getKey() {
    return key;
  }

  public long getCsrId() {
    return csrId;
  }
}
