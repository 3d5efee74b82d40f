/*
 * Holds the settings for automatic release rollout: an enable flag and an optional restriction to
 * the maintenance window. Instances come from the nested Builder. The boxed Boolean lets a policy
 * leave the restriction unset, and isRestrictToMaintenanceWindowOrDefault then takes it from
 * DEFAULT_CONFIG, which has both settings on.
 */
package com.peldavik.ui.webconsole.shared.healthmanager;

import java.io.Serializable;

public class AutomaticReleaseRolloutPolicy implements Serializable {
  private static final long serialVersionUID = 1L;

  /** Builder for {@link AutomaticReleaseRolloutPolicy} */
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

    public AutomaticReleaseRolloutPolicy build() {
      return new AutomaticReleaseRolloutPolicy(this);
    }
  }

  /**
   * A single shared instance that getDefault returns and the OrDefault getter reads; its
   * restriction is non-null, so the fallback never yields null.
   */
  private static final AutomaticReleaseRolloutPolicy DEFAULT_CONFIG =
      new AutomaticReleaseRolloutPolicy.Builder()
          .enable(true)
          .restrictToMaintenanceWindow(true)
          .build();

  private boolean enable;
  private Boolean restrictToMaintenanceWindow;

  /** Used during (de)serialization. */
  @Deprecated
  public AutomaticReleaseRolloutPolicy() {
    // For serialization only.
  }

  public AutomaticReleaseRolloutPolicy(Builder builder) {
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

  /**
   * Example: a policy built with enable(false) and no restriction call returns true here, taken
   * from the default.
   */
  public Boolean isRestrictToMaintenanceWindowOrDefault() {
    return restrictToMaintenanceWindow == null ?
        DEFAULT_CONFIG.isRestrictToMaintenanceWindow() : restrictToMaintenanceWindow;
  }

  public static AutomaticReleaseRolloutPolicy getDefault() {
    return DEFAULT_CONFIG;
  }
}
