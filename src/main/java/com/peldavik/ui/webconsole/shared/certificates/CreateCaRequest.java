/*
 * Carries an optional certificate and private key for creating a certificate authority. Both are
 * set through the chaining Builder and copied by build(), while the public no-arg constructor
 * leaves them null.
 */
package com.peldavik.ui.webconsole.shared.certificates;

import java.io.Serializable;

import javax.annotation.Nullable;

public class CreateCaRequest implements Serializable {

  private static final long serialVersionUID = 1L;

  /**
   * Both fields start null, so a request built without calling any setter carries no certificate
   * and no key.
   */
  public static class Builder {
    @Nullable private String certificate;
    @Nullable private String key;

    public Builder certificate(String certificate) {
      this.certificate = certificate;
      return this;
    }

    public Builder key(String key) {
      this.key = key;
      return this;
    }

    public CreateCaRequest build() {
      return new CreateCaRequest(this);
    }
  }

  /** Certificate of the newly created CA. Optional. */
  @Nullable private String certificate;

  /** Private key belonging to the specified certificate. Optional. */
  @Nullable private String key;

  public CreateCaRequest() {}

  private CreateCaRequest(Builder builder) {
    this.certificate = builder.certificate;
    this.key = builder.key;
  }

  public String getCertificate() {
    return certificate;
  }

  public String getKey() {
    return key;
  }
}
