package com.peldavik.ui.webconsole.shared.quotas;

import com.google.common.base.Strings;

import java.io.Serializable;

public class ConsumingEntity implements Serializable {

  private static final long serialVersionUID = 1L;

  /**
   * Separator of the parts of a fingerprint. Fingerprints contain an entity type and (optional)
   * entity identifier and tenant ID, separated by ":".
   */
  public static final String FINGERPRINT_SEPARATOR = ":";
  /**
   * The fingerprint of an entity without type, identifier and tenant ID.
   */
  public static final String CONSUMING_ENTITY_DEFAULT_FINGERPRINT = FINGERPRINT_SEPARATOR + FINGERPRINT_SEPARATOR;

  /**
   * A Type of entity that consumes resources in QBS
   */
  public enum Type {
    USER,
    GROUP,
    TENANT,
    VOLUME,
    SYSTEM,
    EXTERNAL_STORAGE;
  }

  private Type entityType;
  private String identifier;
  private String tenantId;
  /**
   * Defaults to false when the builder never sets it.
   */
  private boolean disableOversubscription;

  public static class Builder {

    private Type entityType;
    private String identifier;
    private String tenantId;
    private boolean disableOversubscription;

    /**
     * The type of the entity
     */
    public Builder entityType(Type entityType) {
      this.entityType = entityType;
      return this;
    }

    /**
     * user or group name, volume ID
     */
    public Builder identifier(String identifier) {
      this.identifier = identifier;
      return this;
    }

    /**
     * Optional tenant ID of the entity
     */
    public Builder tenantId(String val) {
      this.tenantId = val;
      return this;
    }

    public Builder disableOversubscription(boolean disableOversubscription) {
      this.disableOversubscription = disableOversubscription;
      return this;
    }

    public ConsumingEntity build() {
      return new ConsumingEntity(this);
    }
  }

  @Deprecated
  private ConsumingEntity() {
  }

  private ConsumingEntity(Builder builder) {
    entityType = builder.entityType;
    identifier = builder.identifier;
    tenantId = builder.tenantId;
    disableOversubscription = builder.disableOversubscription;
  }

  public Type getEntityType() {
    return entityType;
  }

  public String getIdentifier() {
    return identifier;
  }

  public String getTenantId() {
    return tenantId;
  }

  public boolean getDisableOversubscription() {
    return disableOversubscription;
  }

  /**
   * Returns the entity type, identifier and tenant ID joined by {@link #FINGERPRINT_SEPARATOR};
   * missing parts are left empty.
   */
  public String getConsumingEntityFingerprint() {
    // There are always exactly two separators, so parts keep their positions: USER with alice and
    // no tenant gives "USER:alice:", and a bare type gives "USER::".
    return (entityType != null ? entityType.name() : "")
        + (Strings.isNullOrEmpty(identifier) ? FINGERPRINT_SEPARATOR : FINGERPRINT_SEPARATOR + identifier)
        + (Strings.isNullOrEmpty(tenantId) ? FINGERPRINT_SEPARATOR : FINGERPRINT_SEPARATOR + tenantId);
  }
}
