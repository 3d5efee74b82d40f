/*
 * Describes an accounting subject by its kind, an identifier string and optional tenant, volume
 * and failure-domain-type fields. Values are set on the Builder in any order, then build() passes
 * the Builder to the public constructor, which copies all five fields. Nothing is validated, so
 * any field that was not set stays null.
 */
package com.peldavik.ui.webconsole.shared.accounting;

import com.peldavik.ui.webconsole.shared.FailureDomain;

import java.io.Serializable;

public class Entity implements Serializable {
  private static final long serialVersionUID = 1L;

  public enum Type {
    SYSTEM, DEVICE, TENANT, VOLUME, USER, GROUP, FAILURE_DOMAIN, VOLUME_SNAPSHOT, EXTERNAL_STORAGE
  }

  private Type type;
  private String identifier;
  private String tenantId;
  private String volumeId;
  private FailureDomain.FailureDomainType failureDomainType;

  public static class Builder {
    private Type type;
    private String identifier;
    private String tenantId;
    private String volumeId;
    private FailureDomain.FailureDomainType failureDomainType;

    public Builder type(Type type) {
      this.type = type;
      return this;
    }

    public Builder identifier(String identifier) {
      this.identifier = identifier;
      return this;
    }

    public Builder tenantId(String tenantId) {
      this.tenantId = tenantId;
      return this;
    }

    public Builder volumeId(String volumeId) {
      this.volumeId = volumeId;
      return this;
    }

    public Builder failureDomainType(FailureDomain.FailureDomainType failureDomainType) {
      this.failureDomainType = failureDomainType;
      return this;
    }

    public Entity build() {
      return new Entity(this);
    }
  }

  /**
   * Leaves every field null, including type; only the Builder path sets values.
   */
  @Deprecated
  public Entity() {}

  /**
   * Public, so an Entity can also be made from a Builder the caller holds; the Builder is only
   * read, not kept.
   */
  public Entity(Builder builder) {
    this.type = builder.type;
    this.identifier = builder.identifier;
    this.tenantId = builder.tenantId;
    this.volumeId = builder.volumeId;
    this.failureDomainType = builder.failureDomainType;
  }

  public Type getType() {
    return type;
  }

  public String getIdentifier() {
    return identifier;
  }

  public String getTenantId() {
    return tenantId;
  }

  public String getVolumeId() {
    return volumeId;
  }

  public FailureDomain.FailureDomainType getFailureDomainType() {
    return failureDomainType;
  }
}
