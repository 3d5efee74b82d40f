/*
 * Holds the retention cleanup settings: an enable flag, a nullable maintenance-window flag and a
 * nullable interval in seconds. Policies are built through the chained Builder, whose values the
 * constructor copies. The OrDefault getters resolve each null against the static DEFAULT_CONFIG.
 */
package com.peldavik.ui.webconsole.shared.healthmanager;

import java.io.Serializable;
import java.util.concurrent.TimeUnit;

public class RetentionCleanupPolicy implements Serializable {
    private static final long serialVersionUID = 1L;
    private boolean enable;
    private Boolean restrictToMaintenanceWindow;
    private Long intervalInSec;

    /**
     * The interval is TimeUnit.DAYS.toSeconds(3), which is 259200 seconds, and the window
     * restriction is true.
     */
    private static final RetentionCleanupPolicy DEFAULT_CONFIG = new RetentionCleanupPolicy.Builder()
            .enable(true)
            .restrictToMaintenanceWindow(true)
            .intervalInSec(TimeUnit.DAYS.toSeconds(3))
            .build();

    public static class Builder {
        private boolean enable;
        private Boolean restrictToMaintenanceWindow;
        private Long intervalInSec;

        public Builder enable(boolean enable) {
            this.enable = enable;
            return this;
        }

        public Builder restrictToMaintenanceWindow(Boolean
                                                           restrictToMaintenanceWindow) {
            this.restrictToMaintenanceWindow = restrictToMaintenanceWindow;
            return this;
        }

        public Builder intervalInSec(Long intervalInSec) {
            this.intervalInSec = intervalInSec;
            return this;
        }

        public RetentionCleanupPolicy build() {
            return new RetentionCleanupPolicy(this);
        }
    }

    @Deprecated // Prefer Builder
    public RetentionCleanupPolicy() {
    }

    /**
     * Copies the builder's fields as they are; no value is checked or defaulted here.
     */
    public RetentionCleanupPolicy(Builder builder) {
        this.enable = builder.enable;
        this.restrictToMaintenanceWindow = builder.restrictToMaintenanceWindow;
        this.intervalInSec = builder.intervalInSec;
    }

    public boolean isEnable() {
        return enable;
    }

    public Boolean isRestrictToMaintenanceWindow() {
        return restrictToMaintenanceWindow;
    }

    public Boolean isRestrictToMaintenanceWindowOrDefault() {
        return restrictToMaintenanceWindow == null
                ? DEFAULT_CONFIG.isRestrictToMaintenanceWindow()
                : restrictToMaintenanceWindow;
    }

    public Long getIntervalInSec() {
        return intervalInSec;
    }

    /**
     * Example: with intervalInSec unset this returns 259200; with it set to 86400 it returns
     * 86400.
     */
    public Long getIntervalInSecOrDefault() {
        return intervalInSec == null
                ? DEFAULT_CONFIG.getIntervalInSec()
                : intervalInSec;
    }

    public static RetentionCleanupPolicy getDefault() {
        return DEFAULT_CONFIG;
    }
}
