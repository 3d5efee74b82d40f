/*
 * Asks to assign a certificate, named by its serial number string, to a tenant id. Both values are
 * set through the chaining Builder, and with both constructors private the Builder is the only way
 * to create one in code.
 */
package com.peldavik.ui.webconsole.shared.certificates;

import java.io.Serializable;

public class SetCertificateOwnerRequest implements Serializable {
  private static final long serialVersionUID = 1L;

  /**
   * Fields that are not set stay null after build().
   */
  public static class Builder {
    private String serialNumber;
    private String tenantId;

    public Builder serialNumber(String serialNumber) {
      this.serialNumber = serialNumber;
      return this;
    }

    public Builder tenantId(String tenantId) {
      this.tenantId = tenantId;
      return this;
    }

    public SetCertificateOwnerRequest build() {
      return new SetCertificateOwnerRequest(this);
    }
  }

  private String serialNumber;
  private String tenantId;

  private SetCertificateOwnerRequest() {}

  private SetCertificateOwnerRequest(Builder builder) {
    this.serialNumber = builder.serialNumber;
    this.tenantId = builder.tenantId;
  }

  public String getSerialNumber() {
    return serialNumber;
  }

  public String getTenantId() {
    return tenantId;
  }
}
