package com.peldavik.ui.webconsole.shared.quotas;

import com.google.common.collect.Lists;

import java.io.Serializable;
import java.util.List;

public class QuotaRequest implements Serializable {
  private static final long serialVersionUID = 1L;

  public static class Builder {
    private String tenantDomain;
    /**
     * These lists start empty rather than null, so the add methods can append directly.
     */
    private List<ConsumingEntity> onlyEntities = Lists.newArrayList();
    private List<QuotaResource.Type> onlyResourceTypes = Lists.newArrayList();
    private boolean includeDefaultQuotas;

    /**
     * Optional parameter.
     */
    public Builder tenantDomain(String domain) {
      this.tenantDomain = domain;
      return this;
    }

    /**
     * Allows restricting the query results for a specific subset of entities.
     */
    public Builder addAllOnlyEntities(List<ConsumingEntity> entities) {
      if (entities != null) {
        // This appends to the current list and keeps entities added before.
        this.onlyEntities.addAll(entities);
      }
      return this;
    }

    /**
     * Allows restricting the query results for a specific subset of entities.
     */
    public Builder addOnlyEntity(ConsumingEntity entity) {
      this.onlyEntities.add(entity);
      return this;
    }

    /**
     * Allows restricting the query results for a specific subset of resource types.
     */
    public Builder addAllOnlyResourceTypes(List<QuotaResource.Type> resourceTypes) {
      if (resourceTypes != null) {
        // This appends to the current list as well and keeps types added before; a null argument
        // keeps the current list.
        this.onlyResourceTypes.addAll(resourceTypes);
      }
      return this;
    }

    /**
     * Allows restricting the query results for a specific subset of resource types.
     */
    public Builder addOnlyResourceType(QuotaResource.Type resourceType) {
      this.onlyResourceTypes.add(resourceType);
      return this;
    }

    /**
     * Explicitly states whether defaults should be added to the result set.
     * Defaults to false.
     */
    public Builder setIncludeDefaultQuotas(boolean includeDefaultQuotas) {
      this.includeDefaultQuotas = includeDefaultQuotas;
      return this;
    }

    public QuotaRequest build() {
      return new QuotaRequest(this);
    }
  }

  private String tenantDomain;
  private List<ConsumingEntity> onlyEntities;
  private List<QuotaResource.Type> onlyResourceTypes;
  private boolean includeDefaultQuotas;

  private QuotaRequest() {
  }

  private QuotaRequest(Builder builder) {
    this.tenantDomain = builder.tenantDomain;
    // Lists are shared with the builder.
    this.onlyEntities = builder.onlyEntities;
    this.onlyResourceTypes = builder.onlyResourceTypes;
    this.includeDefaultQuotas = builder.includeDefaultQuotas;
  }

  public String getTenantDomain() {
    return tenantDomain;
  }

  /**
   * This is the only setter, so the tenant domain can still change after build().
   */
  public void setTenantDomain(String tenantDomain) {
    this.tenantDomain = tenantDomain;
  }

  public List<ConsumingEntity> getOnlyEntities() {
    return onlyEntities;
  }

  public List<QuotaResource.Type> getOnlyResourceTypes() {
    return onlyResourceTypes;
  }

  public boolean getIncludeDefaultQuotas() {
    return includeDefaultQuotas;
  }
}
