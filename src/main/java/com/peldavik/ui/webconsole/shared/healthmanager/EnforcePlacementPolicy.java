/*
 * Holds placement-enforcement settings: an enable flag plus three optional values, a
 * maintenance-window restriction, an interval in seconds and an on-demand flag. Each optional
 * value is boxed so it can be left null, and its OrDefault getter then substitutes the
 * DEFAULT_CONFIG value. Policies come from the nested Builder, whose build() copies all four
 * settings; the no-argument constructor leaves enable false and the rest null.
 */
package com.peldavik.ui.webconsole.shared.healthmanager;

import java.io.Serializable;

public class EnforcePlacementPolicy implements Serializable {
  private static final long serialVersionUID = 1L;

  /** Builder for {@link EnforcePlacementPolicy} */
  public static class Builder {
    private boolean enable;
    private Boolean restrictToMaintenanceWindow;
    private Long intervalInSec;
    private Boolean onDemand;

    public Builder enable(boolean enable) {
      this.enable = enable;
      return this;
    }

    public Builder restrictToMaintenanceWindow(
        Boolean restrictToMaintenanceWindow) {
      this.restrictToMaintenanceWindow = restrictToMaintenanceWindow;
      return this;
    }

    public Builder intervalInSec(Long intervalInSec) {
      this.intervalInSec = intervalInSec;
      return this;
    }

    public Builder onDemand(Boolean onDemand) {
      this.onDemand = onDemand;
      return this;
    }

    public EnforcePlacementPolicy build() {
      return new EnforcePlacementPolicy(this);
    }
  }

  /**
   * Defaults: enabled, not restricted to the maintenance window, interval 0 and on demand. The
   * interval is written 0L because the builder takes a boxed Long, and a plain int literal does
   * not box to Long.
   */
  private static final EnforcePlacementPolicy DEFAULT_CONFIG =
      new EnforcePlacementPolicy.Builder()
      .enable(true)
      .restrictToMaintenanceWindow(false)
      .intervalInSec(0L)
      .onDemand(true)
      .build();

  private boolean enable;
  private Boolean restrictToMaintenanceWindow;
  private Long intervalInSec;
  private Boolean onDemand;

  /** Used during (de)serialization. */
  public EnforcePlacementPolicy() {
    // For serialization only.
  }

  public EnforcePlacementPolicy(Builder builder) {
    this.enable = builder.enable;
    this.restrictToMaintenanceWindow = builder.restrictToMaintenanceWindow;
    this.intervalInSec = builder.intervalInSec;
    this.onDemand = builder.onDemand;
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

  // NOTE: `intervalInSec` may be null.
  public Long getIntervalInSec() {
    return intervalInSec;
  }

  /**
   * Example: an unset interval yields 0 here rather than null; what 0 means is left to the caller.
   */
  public Long getIntervalInSecOrDefault() {
    return intervalInSec == null ? DEFAULT_CONFIG.getIntervalInSec() : intervalInSec;
  }

  // NOTE: `onDemand` may be null.
  public Boolean isOnDemand() {
    return onDemand;
  }

  /**
   * Falls back to true when onDemand is null.
   */
  public Boolean isOnDemandOrDefault() {
    return onDemand == null ? DEFAULT_CONFIG.isOnDemand() : onDemand;
  }

  public static EnforcePlacementPolicy getDefault() {
    return DEFAULT_CONFIG;
  }
}
