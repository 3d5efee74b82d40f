/*
 * Groups the resource amounts recorded for one Entity. The Builder gathers AccountingResource
 * items into a list, build() hands that list to the instance, and getUsage and hasUsage then scan
 * it.
 */
package com.peldavik.ui.webconsole.shared.accounting;

import com.google.common.collect.Lists;

import java.io.Serializable;
import java.util.List;

public class EntityUsage implements Serializable {
  private static final long serialVersionUID = 1L;

  public static class Builder {
    private Entity entity;
    /**
     * Starts empty, so a built object has a non-null list; only the no-arg constructor leaves it
     * null.
     */
    List<AccountingResource> usages = Lists.newArrayList();

    public Builder entity(Entity entity) {
      this.entity = entity;
      return this;
    }

    public Builder addAllUsage(List<AccountingResource> usages) {
      if (usages != null) {
        this.usages.addAll(usages);
      }
      return this;
    }

    public Builder addUsage(AccountingResource usage) {
      this.usages.add(usage);
      return this;
    }

    public EntityUsage build() {
      return new EntityUsage(this);
    }
  }

  private Entity entity;
  List<AccountingResource> usages;

  /** Serialization constructor */
  private EntityUsage() {}

  private EntityUsage(Builder builder) {
    this.entity = builder.entity;
    // The built object keeps this same list, not a copy, so adding to the Builder after build()
    // also changes it.
    this.usages = builder.usages;
  }

  public Entity getEntity() {
    return entity;
  }

  public List<AccountingResource> getUsages() {
    return usages;
  }

  /**
   * Returns the value of the first entry of that type: for example, [FILE_COUNT=5, FILE_COUNT=7]
   * gives 5. A missing type or a null list gives 0.
   */
  public long getUsage(AccountingResource.Type resourceType) {
    if (usages == null) {
      return 0;
    }
    for (AccountingResource resource : usages) {
      if (resource.getType() == resourceType) {
        return resource.getValue();
      }
    }
    return 0;
  }

  /**
   * True only if some entry is above zero; zero or negative values, or a null list, give false.
   */
  public boolean hasUsage() {
    if (usages == null) {
      return false;
    }
    for (AccountingResource resource : usages) {
      if (resource.getValue() > 0) {
        return true;
      }
    }
    return false;
  }
}
