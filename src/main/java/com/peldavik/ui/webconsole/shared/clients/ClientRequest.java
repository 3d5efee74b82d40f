/*
 * Serializable request carrying only a tenant domain. It is made either with the fluent Builder or
 * with the no-argument constructor plus the setter.
 */
package com.peldavik.ui.webconsole.shared.clients;

import java.io.Serializable;

/** Represents client requests */
public class ClientRequest implements Serializable {
  private static final long serialVersionUID = 1L;

  public static class Builder {
    private String tenantDomain;

    public Builder tenantDomain(String tenantDomain) {
      this.tenantDomain = tenantDomain;
      return this;
    }

    /**
     * Each call returns a new request holding the builder's current domain, so changes to the
     * builder later do not alter requests already built.
     */
    public ClientRequest build() {
      return new ClientRequest(this);
    }
  }

  private String tenantDomain;

  public ClientRequest() {}

  private ClientRequest(Builder builder) {
    this.tenantDomain = builder.tenantDomain;
  }

  public String getTenantDomain() {
    return tenantDomain;
  }

  public void setTenantDomain(String tenantDomain) {
    this.tenantDomain = tenantDomain;
  }
}
