/*
 * Holds the scrub settings: an enable flag, a nullable maintenance-window flag and a nullable
 * interval in seconds. The Builder's build() passes the builder to the constructor, which copies
 * its fields. The raw getters return null for unset values, and the OrDefault getters substitute
 * DEFAULT_CONFIG's values.
 */
package com.peldavik.ui.webconsole.shared.healthmanager;

import java.io.Serializable;
import java.util.concurrent.TimeUnit;

public class ScrubPolicy implements Serializable {
    private static final long serialVersionUID = 1L;
    private boolean enable;
    private Boolean restrictToMaintenanceWindow;
    private Long intervalInSec;

    /**
     * Thirty days, so the interval is 2592000 seconds; the window restriction is true.
     */
    private static final ScrubPolicy DEFAULT_CONFIG = new ScrubPolicy.Builder()
            .enable(true)
            .restrictToMaintenanceWindow(true)
            .intervalInSec(TimeUnit.DAYS.toSeconds(30))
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

        public ScrubPolicy build() {
            return new ScrubPolicy(this);
        }

    }

    /**
     * Sets nothing, leaving enable false and both wrapper fields null.
     */
    public ScrubPolicy() {
    }

    public ScrubPolicy(Builder builder) {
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
     * Example: a policy built with only enable(true) returns 2592000 here, while
     * getIntervalInSec() returns null.
     */
    public Long getIntervalInSecOrDefault() {
        return intervalInSec == null
                ? DEFAULT_CONFIG.getIntervalInSec()
                : intervalInSec;
    }

    public static ScrubPolicy getDefault() {
        return DEFAULT_CONFIG;
    }
}
