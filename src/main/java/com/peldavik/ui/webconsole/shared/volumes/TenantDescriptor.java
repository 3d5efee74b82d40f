/*
 * Carries one tenant's configuration together with its usage records as a Serializable value. The
 * usage records are a list of accounting resources and a list of external storage entity usages.
 * Both lists are filled one entry at a time through the add methods and read back through their
 * getters.
 */
package com.peldavik.ui.webconsole.shared.volumes;

import com.peldavik.ui.webconsole.shared.accounting.AccountingResource;
import com.peldavik.ui.webconsole.shared.accounting.EntityUsage;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class TenantDescriptor implements Serializable {
  private static final long serialVersionUID = 1L;
  private TenantConfig tenant;
  private List<AccountingResource> tenantUsage;
  private List<EntityUsage> externalStorageUsages;

  public TenantConfig getTenant() {
    return tenant;
  }
  public void setTenant(final TenantConfig tenant) {
    this.tenant = tenant;
  }
  public List<AccountingResource> getTenantUsage() {
    return tenantUsage;
  }
  public void addTenantUsage(final AccountingResource tenantUsage) {
    // The list is made on first use, so getTenantUsage returns null rather than an empty list
    // until something is added.
    if (this.tenantUsage == null) {
      this.tenantUsage = new ArrayList<>();
    }
    this.tenantUsage.add(tenantUsage);
  }
  public void addExternalStorageUsage(final EntityUsage externalStorageUsage) {
    if (this.externalStorageUsages == null) {
      this.externalStorageUsages = new ArrayList<>();
    }
    this.externalStorageUsages.add(externalStorageUsage);
  }
  public List<EntityUsage> getExternalStorageUsages() {
    return externalStorageUsages;
  }
}
