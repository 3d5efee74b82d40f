/*
 * Holds cleanup settings: an enable flag, an optional maintenance-window restriction and an
 * optional interval in seconds. Both optional values are boxed so a policy can leave them null,
 * and the OrDefault getters then take the value from DEFAULT_CONFIG. Instances come from the
 * nested Builder, or from the no-argument constructor, which leaves enable false and the rest
 * null.
 */
package com.peldavik.ui.webconsole.shared.healthmanager;

import java.io.Serializable;
import java.util.concurrent.TimeUnit;

public class CleanupPolicy implements Serializable {
  private static final long serialVersionUID = 1L;

  /** Builder for {@link CleanupPolicy} */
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

    public CleanupPolicy build() {
      return new CleanupPolicy(this);
    }
  }

  /**
   * The default interval is 60 days, which TimeUnit converts to 60 × 86,400 = 5,184,000 seconds.
   */
  private static final CleanupPolicy DEFAULT_CONFIG =
      new CleanupPolicy.Builder()
          .enable(true)
          .restrictToMaintenanceWindow(true)
          .intervalInSec(TimeUnit.DAYS.toSeconds(60))
          .build();

  private boolean enable;
  private Boolean restrictToMaintenanceWindow;
  private Long intervalInSec;

  /** Used during (de)serialization. */
  public CleanupPolicy() {
    // For serialization only.
  }

  public CleanupPolicy(Builder builder) {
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

  /**
   * Never returns null, because the default restriction is true.
   */
  public Boolean isRestrictToMaintenanceWindowOrDefault() {
    return restrictToMaintenanceWindow == null ?
        DEFAULT_CONFIG.isRestrictToMaintenanceWindow() : restrictToMaintenanceWindow;
  }

  // NOTE: `intervalInSec` may be null.
  public Long getIntervalInSec() {
    return intervalInSec;
  }

  /**
   * Returns a set value unchanged, even 0 or a negative one; only null falls back to 5,184,000.
   */
  public Long getIntervalInSecOrDefault() {
    return intervalInSec == null ? DEFAULT_CONFIG.getIntervalInSec() : intervalInSec;
  }

  public static CleanupPolicy getDefault() {
    return DEFAULT_CONFIG;
  }
}
