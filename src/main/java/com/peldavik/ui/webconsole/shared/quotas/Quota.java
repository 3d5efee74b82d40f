/*
 * Holds a quota's ID, the entity it applies to, and two lists of typed resource values: configured
 * limits and current usages. The Builder's add methods create each list on first use, so a list
 * stays null when nothing was added to it. toBuilder copies both lists into fresh builder lists,
 * so a quota built from that builder can be edited without touching this object's lists. Lookups
 * scan the lists in order by type, and the fingerprint combines the ID with the entity's own
 * fingerprint.
 */
package com.peldavik.ui.webconsole.shared.quotas;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;

import java.io.Serializable;
import java.util.List;

/**
 * Mutable business data model for a quota on an entity consuming resources in QBS.
 */
public class Quota implements Serializable {
  private static final long serialVersionUID = 1L;

  private String id;
  private ConsumingEntity entity;
  /**
   * Null until a limit is added; every reader below checks for null before scanning.
   */
  private List<QuotaResource> limits;
  private List<QuotaResource> currentUsages;

  public static class Builder {

    private String id;
    private ConsumingEntity entity;
    private List<QuotaResource> limits;
    private List<QuotaResource> currentUsages;

    public Builder() {
    }

    public Builder id(String id) {
      this.id = id;
      return this;
    }

    public Builder entity(ConsumingEntity entity) {
      this.entity = entity;
      return this;
    }

    public Builder addAllLimits(List<QuotaResource> limits) {
      if (this.limits == null) {
        this.limits = Lists.newArrayList();
      }
      this.limits.addAll(limits);
      return this;
    }

    public Builder addLimit(QuotaResource limit) {
      if (this.limits == null) {
        this.limits = Lists.newArrayList();
      }
      this.limits.add(limit);
      return this;
    }

    public Builder addAllCurrentUsages(List<QuotaResource> currentUsages) {
      if (this.currentUsages == null) {
        this.currentUsages = Lists.newArrayList();
      }
      this.currentUsages.addAll(currentUsages);
      return this;
    }

    public Builder addCurrentUsage(QuotaResource currentUsage) {
      if (this.currentUsages == null) {
        this.currentUsages = Lists.newArrayList();
      }
      this.currentUsages.add(currentUsage);
      return this;
    }

    public Quota build() {
      return new Quota(this);
    }
  }

  @Deprecated
  public Quota() {
  }

  public Quota(Builder builder) {
    this.id = builder.id;
    this.entity = builder.entity;
    this.limits = builder.limits;
    this.currentUsages = builder.currentUsages;
  }

  /**
   * Lists are added only when non-null, so a quota with no usages yields a builder, and then a
   * quota, whose usage list is still null.
   */
  public Builder toBuilder() {
    Builder builder = new Builder();
    builder.id(id);
    builder.entity(entity);
    if (currentUsages != null) {
      builder.addAllCurrentUsages(currentUsages);
    }
    if (limits != null) {
      builder.addAllLimits(limits);
    }
    return builder;
  }

  /**
   * Appends a list of quota limits to the ones already set.
   */
  public void addLimits(List<QuotaResource> newLimits) {
    // Creates the list lazily, the same way the builder does, so this also works on a quota whose
    // limits are null.
    if (limits == null) {
      limits = Lists.newArrayList();
    }
    limits.addAll(newLimits);
  }

  public List<QuotaResource> getLimits() {
    return limits;
  }

  public List<QuotaResource> getCurrentUsages() {
    return currentUsages;
  }

  public ConsumingEntity getEntity() {
    return entity;
  }

  /**
   * Returns the first limit of the given type; a later entry with the same type is never reached.
   */
  public QuotaResource getQuota(QuotaResource.Type type) {
    if (limits == null) {
      return null;
    }
    for (QuotaResource res : limits) {
      if (res.getType() == type) {
        return res;
      }
    }
    return null;
  }

  public boolean hasQuotasSetForTypes(List<QuotaResource.Type> types) {
    if (limits == null) {
      return false;
    }

    for (QuotaResource res : limits) {
      if (types.contains(res.getType())) {
        return true;
      }
    }
    return false;
  }

  /**
   * Returns 0 both when no usage of this type exists and when the stored value is 0;
   * getCurrentUsage returns null in the missing case, which tells the two apart.
   */
  public long getCurrentUsageValue(QuotaResource.Type type) {
    if (currentUsages == null) {
      return 0;
    }
    for (QuotaResource res : currentUsages) {
      if (res.getType() == type) {
        return res.getValue();
      }
    }
    return 0;
  }

  public QuotaResource getCurrentUsage(QuotaResource.Type type) {
    if (currentUsages == null) {
      return null;
    }
    for (QuotaResource res : currentUsages) {
      if (res.getType() == type) {
        return res;
      }
    }
    return null;
  }

  public String getId() {
    return id;
  }

  /**
   * A quota counts as default when its entity has a null or empty identifier, for example a TENANT
   * entity with only a tenant ID; a quota with no entity is not a default quota.
   */
  public boolean isDefaultQuota() {
    if (entity == null) {
      return false;
    }
    return Strings.isNullOrEmpty(entity.getIdentifier());
  }

  /**
   * Returns the quota ID and the entity fingerprint joined by
   * {@link ConsumingEntity#FINGERPRINT_SEPARATOR}.
   */
  public String getQuotaFingerprint() {
    // Example: ID q1 with entity USER, identifier alice and tenant t gives q1:USER:alice:t. A null
    // entity gives q1: and a null ID makes the result start with the separator.
    return generateQuotaFingerprint(id, getEntityFingerprint());
  }

  private String getEntityFingerprint() {
    return entity == null ? null : entity.getConsumingEntityFingerprint();
  }

  private static String generateQuotaFingerprint(String id, String entityFingerprint) {
    return (Strings.isNullOrEmpty(id) ? "" : id)
        + (Strings.isNullOrEmpty(entityFingerprint) ? ConsumingEntity.FINGERPRINT_SEPARATOR
            : ConsumingEntity.FINGERPRINT_SEPARATOR + entityFingerprint);
  }
}
