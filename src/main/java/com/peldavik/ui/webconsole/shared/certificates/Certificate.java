/*
 * Bundles a certificate string, its private key string and a CertificateRecord of metadata.
 * Instances come from either the public no-arg constructor or the Builder path. The Builder-taking
 * constructor is public, so callers may also pass their own Builder to it.
 */
package com.peldavik.ui.webconsole.shared.certificates;

import java.io.Serializable;

public class Certificate implements Serializable {
  private static final long serialVersionUID = 1L;

  public static class Builder {
    private String certificate;
    private String privateKey;
    private CertificateRecord record;

    public Builder certificate(String certificate) {
      this.certificate = certificate;
      return this;
    }

    public Builder privateKey(String privateKey) {
      this.privateKey = privateKey;
      return this;
    }

    public Builder record(CertificateRecord record) {
      this.record = record;
      return this;
    }

    public Certificate build() {
      return new Certificate(this);
    }
  }

  /**
   * Held as plain strings and an object reference; no method of the class changes them after
   * construction.
   */
  private String certificate;
  private String privateKey;
  private CertificateRecord record;

  public Certificate() {}

  public Certificate(Builder builder) {
    this.certificate = builder.certificate;
    this.privateKey = builder.privateKey;
    this.record = builder.record;
  }

  public String getCertificate() {
    return certificate;
  }

  public String getPrivateKey() {
    return privateKey;
  }

  public CertificateRecord getRecord() {
    return record;
  }
}
