/*
 * Asks to replace the CertificateSubject of the certificate with the given serial number. Both
 * constructors are private, so instances come from the chaining Builder, which passes the subject
 * object through by reference.
 */
package com.peldavik.ui.webconsole.shared.certificates;

import java.io.Serializable;

public class SetCertificateSubjectRequest implements Serializable {
  private static final long serialVersionUID = 1L;

  public static class Builder {
    private String serialNumber;
    private CertificateSubject subject;

    public Builder serialNumber(String serialNumber) {
      this.serialNumber = serialNumber;
      return this;
    }

    /**
     * The subject is not copied, so later changes to it, or to its lists, show up in the request.
     */
    public Builder subject(CertificateSubject subject) {
      this.subject = subject;
      return this;
    }

    public SetCertificateSubjectRequest build() {
      return new SetCertificateSubjectRequest(this);
    }
  }

  private String serialNumber;
  private CertificateSubject subject;

  private SetCertificateSubjectRequest() {}

  private SetCertificateSubjectRequest(Builder builder) {
    this.serialNumber = builder.serialNumber;
    this.subject = builder.subject;
  }

  public String getSerialNumber() {
    return serialNumber;
  }

  public CertificateSubject getSubject() {
    return subject;
  }
}
