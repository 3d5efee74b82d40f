/*
 * Holds the tiering settings: an enable flag, a nullable maintenance-window flag and a nullable
 * interval in seconds. Values come from the Builder or stay unset with the no-arg constructor. The
 * OrDefault getters fall back to DEFAULT_CONFIG whenever a field is null.
 */
package com.peldavik.ui.webconsole.shared.healthmanager;

import java.io.Serializable;
import java.util.concurrent.TimeUnit;

public class TieringPolicy implements Serializable {
    private static final long serialVersionUID = 1L;
    private boolean enable;
    private Boolean restrictToMaintenanceWindow;
    private Long intervalInSec;

    /**
     * One day, so the interval is 86400 seconds; the window restriction is true.
     */
    private static final TieringPolicy DEFAULT_CONFIG = new TieringPolicy.Builder()
            .enable(true)
            .restrictToMaintenanceWindow(true)
            .intervalInSec(TimeUnit.DAYS.toSeconds(1))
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

        public TieringPolicy build() {
            return new TieringPolicy(this);
        }
    }

    public TieringPolicy() {
    }

    public TieringPolicy(Builder builder) {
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

    /**
     * If the flag was set to false, this returns false; only an unset null yields true from
     * DEFAULT_CONFIG.
     */
    public Boolean isRestrictToMaintenanceWindowOrDefault() {
        return restrictToMaintenanceWindow == null
                ? DEFAULT_CONFIG.isRestrictToMaintenanceWindow()
                : restrictToMaintenanceWindow;
    }

    public Long getIntervalInSec() {
        return intervalInSec;
    }

    /**
     * Example: with intervalInSec unset this returns 86400; with it set to 3600 it returns 3600.
     */
    public Long getIntervalInSecOrDefault() {
        return intervalInSec == null
            ? DEFAULT_CONFIG.getIntervalInSec()
            : intervalInSec;
    }

    public static TieringPolicy getDefault() {
        return DEFAULT_CONFIG;
    }
}
