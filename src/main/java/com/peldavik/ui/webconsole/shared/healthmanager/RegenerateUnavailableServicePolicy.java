/*
 * Holds the settings for regenerating unavailable services: an enable flag, a grace period in
 * seconds, a maintenance-window flag and a maximum task count, where each wrapper uses null for
 * unset. The Builder collects values in any order, and build() hands them to the constructor. Each
 * nullable setting has a raw getter and an OrDefault getter that falls back to DEFAULT_CONFIG.
 */
package com.peldavik.ui.webconsole.shared.healthmanager;

import java.io.Serializable;
import java.util.concurrent.TimeUnit;

public class RegenerateUnavailableServicePolicy implements Serializable {
    private static final long serialVersionUID = 1L;
    private boolean enable;
    private Long unavailableGracePeriodInSec;
    private Boolean restrictToMaintenanceWindow;
    private Integer limitMaxTasks;

    /**
     * Unlike the rebalance, recode, retention cleanup, scrub and tiering policies, the default
     * here does not restrict to the maintenance window. The grace period is 8 hours, which is
     * 28800 seconds, and the task limit is 1.
     */
    private static final RegenerateUnavailableServicePolicy DEFAULT_CONFIG = new RegenerateUnavailableServicePolicy.Builder()
        .enable(true)
        .restrictToMaintenanceWindow(false)
        .unavailableGracePeriodInSec(TimeUnit.HOURS.toSeconds(8))
        .limitMaxTasks(1)
        .build();

    public static class Builder {
        private boolean enable;
        private Long unavailableGracePeriodInSec;
        private Boolean restrictToMaintenanceWindow;
        private Integer limitMaxTasks;

        public Builder enable(boolean enable) {
            this.enable = enable;
            return this;
        }

        public Builder unavailableGracePeriodInSec(Long
                unavailableGracePeriodInSec) {
            this.unavailableGracePeriodInSec = unavailableGracePeriodInSec;
            return this;
        }

        public Builder restrictToMaintenanceWindow(Boolean
                restrictToMaintenanceWindow) {
            this.restrictToMaintenanceWindow = restrictToMaintenanceWindow;
            return this;
        }

        public Builder limitMaxTasks(Integer limitMaxTasks) {
            this.limitMaxTasks = limitMaxTasks;
            return this;
        }

        public RegenerateUnavailableServicePolicy build() {
            return new RegenerateUnavailableServicePolicy(this);
        }
    }

    /**
     * Leaves enable false and all three wrapper fields null, so every OrDefault getter returns the
     * DEFAULT_CONFIG value.
     */
    public RegenerateUnavailableServicePolicy() {
    }

    public RegenerateUnavailableServicePolicy(Builder builder) {
        this.enable = builder.enable;
        this.unavailableGracePeriodInSec = builder.unavailableGracePeriodInSec;
        this.restrictToMaintenanceWindow = builder.restrictToMaintenanceWindow;
        this.limitMaxTasks = builder.limitMaxTasks;
    }

    public boolean isEnable() {
        return enable;
    }

    public Long getUnavailableGracePeriodInSec() {
        return unavailableGracePeriodInSec;
    }


    /**
     * Example: with unavailableGracePeriodInSec unset this returns 28800; with it set to 3600 it
     * returns 3600.
     */
    public Long getUnavailableGracePeriodInSecOrDefault() {
        return unavailableGracePeriodInSec == null
            ? DEFAULT_CONFIG.getUnavailableGracePeriodInSec()
            : unavailableGracePeriodInSec;
    }

    public Integer getLimitMaxTasks() {
        return limitMaxTasks;
    }

    /**
     * Only null triggers the fallback, so an explicit 0 is returned as 0 rather than replaced by
     * 1.
     */
    public Integer getLimitMaxTasksOrDefault() {
        return limitMaxTasks == null
                ? DEFAULT_CONFIG.getLimitMaxTasks()
                : limitMaxTasks;
    }

    public Boolean isRestrictToMaintenanceWindow() {
        return restrictToMaintenanceWindow;
    }

    public Boolean isRestrictToMaintenanceWindowOrDefault() {
        return restrictToMaintenanceWindow == null
                ? DEFAULT_CONFIG.isRestrictToMaintenanceWindow()
                : restrictToMaintenanceWindow;
    }

    public static RegenerateUnavailableServicePolicy getDefault() {
        return DEFAULT_CONFIG;
    }
}
