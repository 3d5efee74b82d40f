/*
 * Serializable request that names one of two operations, resolving names or getting tenants,
 * together with the tenant ids it applies to.
 */
package com.peldavik.ui.webconsole.shared.volumes;

import java.io.Serializable;
import java.util.List;

public class TenantDomainRequest implements Serializable {
  private static final long serialVersionUID = 1L;

  public enum RequestType {
    RESOLVE_NAMES,
    GET_TENANTS
  }

  public static class Builder {
    private RequestType requestType;
    private List<String> tenantIds;

    public Builder requestType(RequestType requestType) {
      this.requestType = requestType;
      return this;
    }

    public Builder tenantIds(List<String> tenantIds) {
      this.tenantIds = tenantIds;
      return this;
    }

    public TenantDomainRequest build() {
      return new TenantDomainRequest(this);
    }
  }

  private RequestType requestType;
  private List<String> tenantIds;

  /**
   * Leaves both fields null; only the Builder path assigns them.
   */
  public TenantDomainRequest() {}

  /**
   * Takes the builder's list by reference, so later edits to that list also show in getTenantIds.
   */
  private TenantDomainRequest(Builder builder) {
    tenantIds = builder.tenantIds;
    requestType = builder.requestType;
  }

  public List<String> getTenantIds() {
    return tenantIds;
  }

  public RequestType getRequestType() {
    return requestType;
  }
}
