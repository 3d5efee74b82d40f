/*
 * Holds fstrim settings: an enable flag, an optional maintenance-window restriction and an
 * optional interval in seconds. Instances come from the nested Builder, and the OrDefault getters
 * replace null optional values with those from DEFAULT_CONFIG. The enable flag is primitive and
 * false unless set, the same as in the default.
 */
package com.peldavik.ui.webconsole.shared.healthmanager;

import java.io.Serializable;
import java.util.concurrent.TimeUnit;

public class FstrimPolicy implements Serializable {
  private static final long serialVersionUID = 1L;

  /** Builder for {@link FstrimPolicy} */
  public static class Builder {
    private boolean enable;
    private Boolean restrictToMaintenanceWindow;
    private Long intervalInSec;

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

    public FstrimPolicy build() {
      return new FstrimPolicy(this);
    }
  }

  /**
   * Disabled, restricted to the maintenance window, and an interval of 14 days, that is 14 ×
   * 86,400 = 1,209,600 seconds.
   */
  private static final FstrimPolicy DEFAULT_CONFIG =
      new FstrimPolicy.Builder()
          .enable(false)
          .restrictToMaintenanceWindow(true)
          .intervalInSec(TimeUnit.DAYS.toSeconds(14L))
          .build();

  /**
   * A policy built without calling enable() is disabled.
   */
  private boolean enable;
  private Boolean restrictToMaintenanceWindow;
  private Long intervalInSec;

  /** Used during (de)serialization. */
  public FstrimPolicy() {
    // For serialization only.
  }

  public FstrimPolicy(Builder builder) {
    this.enable = builder.enable;
    this.restrictToMaintenanceWindow = builder.restrictToMaintenanceWindow;
    this.intervalInSec = builder.intervalInSec;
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
   * Only null falls back to 1,209,600; an explicit value, even 0, is returned unchanged.
   */
  public Long getIntervalInSecOrDefault() {
    return intervalInSec == null ? DEFAULT_CONFIG.getIntervalInSec() : intervalInSec;
  }

  public static FstrimPolicy getDefault() {
    return DEFAULT_CONFIG;
  }
}
