/*
 * Pairs one accounting resource kind with a numeric amount, built through the nested Builder and
 * read back through getters. toBuilder copies both fields into a fresh Builder, so a changed
 * variant can be produced without touching the original.
 */
package com.peldavik.ui.webconsole.shared.accounting;

import java.io.Serializable;

public class AccountingResource implements Serializable {
  private static final long serialVersionUID = 1L;

  public enum Type {
    PHYSICAL_DISK_SPACE, LOGICAL_DISK_SPACE, FILE_COUNT, VOLUME_COUNT, DIRECTORY_COUNT,
    HDD_PHYSICAL_DISK_SPACE, HDD_ALLOCATED_DISK_SPACE, SSD_PHYSICAL_DISK_SPACE,
    SSD_ALLOCATED_DISK_SPACE, NVME_PHYSICAL_DISK_SPACE, NVME_ALLOCATED_DISK_SPACE,

    FILE_WITH_ERROR_COUNT
  }

  private Type type;
  private long value;

  /**
   * Fields left unset keep Java defaults, so build() with nothing set gives a null type and a
   * value of 0.
   */
  public static class Builder {
    private Type type;
    private long value;

    public Builder type(Type type) {
      this.type = type;
      return this;
    }

    public Builder value(long value) {
      this.value = value;
      return this;
    }

    public AccountingResource build() {
      return new AccountingResource(this);
    }
  }

  /** default c'tor for serialization */
  private AccountingResource() {}

  private AccountingResource(Builder builder) {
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
    return new Builder().type(type).value(value);
  }
}
