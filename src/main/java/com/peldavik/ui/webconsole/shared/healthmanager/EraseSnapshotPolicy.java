/*
 * Holds snapshot-erase settings: an enable flag and an optional maintenance-window restriction,
 * built through the nested Builder. When the restriction is left null,
 * isRestrictToMaintenanceWindowOrDefault takes true from DEFAULT_CONFIG. The enable flag has no
 * such fallback and is false unless set.
 */
package com.peldavik.ui.webconsole.shared.healthmanager;

import java.io.Serializable;

public class EraseSnapshotPolicy implements Serializable {
  private static final long serialVersionUID = 1L;

  /** Builder for {@link EraseSnapshotPolicy} */
  public static class Builder {
    private boolean enable;
    private Boolean restrictToMaintenanceWindow;

    public Builder enable(boolean enable) {
      this.enable = enable;
      return this;
    }

    public Builder restrictToMaintenanceWindow(
        Boolean restrictToMaintenanceWindow) {
      this.restrictToMaintenanceWindow = restrictToMaintenanceWindow;
      return this;
    }

    public EraseSnapshotPolicy build() {
      return new EraseSnapshotPolicy(this);
    }
  }

  /**
   * Enabled and restricted to the maintenance window; getDefault hands out this single shared
   * instance.
   */
  private static final EraseSnapshotPolicy DEFAULT_CONFIG =
      new EraseSnapshotPolicy.Builder()
          .enable(true)
          .restrictToMaintenanceWindow(true)
          .build();

  /**
   * Primitive, so it cannot be null: a policy from the no-argument constructor, or from a builder
   * where enable() was never called, reads as disabled.
   */
  private boolean enable;
  private Boolean restrictToMaintenanceWindow;

  /** Used during (de)serialization. */
  @Deprecated
  public EraseSnapshotPolicy() {
    // For serialization only.
  }

  public EraseSnapshotPolicy(Builder builder) {
    this.enable = builder.enable;
    this.restrictToMaintenanceWindow = builder.restrictToMaintenanceWindow;
  }

  public boolean isEnable() {
    return enable;
  }

  // NOTE: `restrictToMaintenanceWindow` may be null.
  public Boolean isRestrictToMaintenanceWindow() {
    return restrictToMaintenanceWindow;
  }

  public Boolean isRestrictToMaintenanceWindowOrDefault() {
    return restrictToMaintenanceWindow == null ?
        DEFAULT_CONFIG.isRestrictToMaintenanceWindow() : restrictToMaintenanceWindow;
  }

  public static EraseSnapshotPolicy getDefault() {
    return DEFAULT_CONFIG;
  }
}
