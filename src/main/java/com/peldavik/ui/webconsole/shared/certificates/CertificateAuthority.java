/*
 * Names a certificate authority and holds its Certificate, which in turn carries the certificate
 * text, the private key and the record. Values are set on the Builder and copied by the public
 * Builder constructor; the no-arg constructor leaves both null.
 */
package com.peldavik.ui.webconsole.shared.certificates;

import java.io.Serializable;

public class CertificateAuthority implements Serializable {

  private static final long serialVersionUID = 1L;

  public static class Builder {
    private String name;
    private Certificate certificate;

    public Builder certificate(Certificate certificate) {
      this.certificate = certificate;
      return this;
    }

    public Builder name(String name) {
      this.name = name;
      return this;
    }

    public CertificateAuthority build() {
      return new CertificateAuthority(this);
    }
  }

  private String name;
  private Certificate certificate;

  public CertificateAuthority() {}

  public CertificateAuthority(Builder builder) {
    this.name = builder.name;
    this.certificate = builder.certificate;
  }

  public Certificate getCertificate() {
    return certificate;
  }

  public String getName() {
    return name;
  }
}
