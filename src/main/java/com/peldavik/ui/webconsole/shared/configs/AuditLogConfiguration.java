/*
 * Serializable setting for the number of hours after which audit log entries are purged. It is
 * created through Builder or the no-argument constructor, and getDefault returns one shared
 * instance.
 */
package com.peldavik.ui.webconsole.shared.configs;

import java.io.Serializable;

public class AuditLogConfiguration implements Serializable {
  private static final long serialVersionUID = 1L;

  public static class Builder {
    private long purgeEntriesAfterHours;

    public Builder purgeEntriesAfterHours(long purgeEntriesAfterHours) {
      this.purgeEntriesAfterHours = purgeEntriesAfterHours;
      return this;
    }

    public AuditLogConfiguration build() {
      return new AuditLogConfiguration(this);
    }
  }

  /**
   * Holds 0 hours, the same value that a no-argument instance or an unset builder produces.
   */
  private static final AuditLogConfiguration DEFAULT_CONFIG =
      new Builder().purgeEntriesAfterHours(0).build();

  private long purgEntriesAfterHours;

  public AuditLogConfiguration() {}

  public AuditLogConfiguration(Builder builder) {
    // Copies into a field spelled differently from the builder's, and the getter follows the
    // field's spelling.
    this.purgEntriesAfterHours = builder.purgeEntriesAfterHours;
  }

  public long getPurgEntriesAfterHours() {
    return purgEntriesAfterHours;
  }

  public static AuditLogConfiguration getDefault() {
    return DEFAULT_CONFIG;
  }
}
