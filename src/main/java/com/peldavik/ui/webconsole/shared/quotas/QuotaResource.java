package com.peldavik.ui.webconsole.shared.quotas;

import java.io.Serializable;

/**
 * Immutable model entry of a quota assigned to an entity.
 */
public class QuotaResource implements Serializable {
  private static final long serialVersionUID = 1L;

  /**
   * A Type of resource that can be constrained by a Quota
   */
  public enum Type {
    PHYSICAL_DISK_SPACE,
    LOGICAL_DISK_SPACE,
    FILE_COUNT,
    VOLUME_COUNT,
    DIRECTORY_COUNT,
    HDD_PHYSICAL_DISK_SPACE,
    HDD_LOGICAL_DISK_SPACE,
    SSD_PHYSICAL_DISK_SPACE,
    SSD_LOGICAL_DISK_SPACE,
    EXTERNAL_STORAGE_FILE_COUNT,
    EXTERNAL_STORAGE_LOGICAL_DISK_SPACE;
  }

  public static class Builder {

    private Type type;
    /**
     * Defaults to 0 when never set.
     */
    private long value;

    public Builder type(Type type) {
      this.type = type;
      return this;
    }

    /**
     * The unit of the value depends on the type of resource.
     */
    public Builder value(long quantity) {
      this.value = quantity;
      return this;
    }

    public QuotaResource build() {
      return new QuotaResource(this);
    }
  }

  /**
   * Type may be null if the builder never set it, and Quota's lookups then never match it.
   */
  private Type type;
  private long value;

  private QuotaResource() {
  }

  private QuotaResource(Builder builder) {
    this.type = builder.type;
    this.value = builder.value;
  }

  public Type getType() {
    return type;
  }

  public long getValue() {
    return value;
  }

  public Builder toBuilder() {
    // Returns a fresh builder with the same values, so changes to it leave this instance as it is.
    return new Builder().type(type).value(value);
  }
}
