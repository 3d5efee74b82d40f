/*
 * Serializable pair of a tenant id and a tenant name, set once through the nested Builder and read
 * back through two getters, with no setters.
 */
package com.peldavik.ui.webconsole.shared.volumes;

import java.io.Serializable;

public class TenantInfoMapping implements Serializable {
  private static final long serialVersionUID = 1L;

  public static class Builder {
    private String tenantId;
    private String tenantName;

    public Builder tenantId(String tenantId) {
      this.tenantId = tenantId;
      return this;
    }

    public Builder tenantName(String tenantName) {
      this.tenantName = tenantName;
      return this;
    }

    public TenantInfoMapping build() {
      return new TenantInfoMapping(this);
    }
  }

  private String tenantId;
  private String tenantName;

  @Deprecated // Exists for GWT serialization only. Use builder to create.
  public TenantInfoMapping() {}

  /**
   * Reads the builder's current fields, so each build call snapshots them, and a builder with
   * nothing set yields two null values.
   */
  public TenantInfoMapping(Builder builder) {
    tenantId = builder.tenantId;
    tenantName = builder.tenantName;
  }

  public String getTenantId() {
    return tenantId;
  }

  public String getTenantName() {
    return tenantName;
  }
}
