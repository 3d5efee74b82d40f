/*
 * Holds a single setting for volume erasure, whether it is restricted to the maintenance window,
 * as a nullable Boolean with no enable flag. A null value, as left by the no-argument constructor
 * or by a builder that never set it, is replaced by true from DEFAULT_CONFIG in
 * isRestrictToMaintenanceWindowOrDefault.
 */
package com.peldavik.ui.webconsole.shared.healthmanager;

import java.io.Serializable;

public class EraseVolumePolicy implements Serializable {
  private static final long serialVersionUID = 1L;

  /** Builder for {@link EraseVolumePolicy} */
  public static class Builder {
    private Boolean restrictToMaintenanceWindow;

    public Builder restrictToMaintenanceWindow(
        Boolean restrictToMaintenanceWindow) {
      this.restrictToMaintenanceWindow = restrictToMaintenanceWindow;
      return this;
    }

    public EraseVolumePolicy build() {
      return new EraseVolumePolicy(this);
    }
  }

  private static final EraseVolumePolicy DEFAULT_CONFIG =
      new EraseVolumePolicy.Builder()
        .restrictToMaintenanceWindow(true)
        .build();

  private Boolean restrictToMaintenanceWindow;

  /** Used during (de)serialization. */
  @Deprecated
  public EraseVolumePolicy() {
    // For serialization only.
  }

  public EraseVolumePolicy(Builder builder) {
    this.restrictToMaintenanceWindow = builder.restrictToMaintenanceWindow;
  }

  // NOTE: `restrictToMaintenanceWindow` may be null.
  public Boolean isRestrictToMaintenanceWindow() {
    return restrictToMaintenanceWindow;
  }

  /**
   * Example: new Builder().build() returns null from isRestrictToMaintenanceWindow but true here.
   */
  public Boolean isRestrictToMaintenanceWindowOrDefault() {
    return restrictToMaintenanceWindow == null ?
        DEFAULT_CONFIG.isRestrictToMaintenanceWindow() : restrictToMaintenanceWindow;
  }

  public static EraseVolumePolicy getDefault() {
    return DEFAULT_CONFIG;
  }
}
