/*
 * Holds the metadata rebalancing settings: an enable flag plus a maintenance-window flag and two
 * retry periods in seconds, where null means unset. Callers build a policy with the chained
 * Builder, or get an all-unset one from the no-arg constructor. The plain getters report exactly
 * what was stored. The OrDefault getters resolve null against DEFAULT_CONFIG, so a partly filled
 * policy still yields a complete effective configuration.
 */
package com.peldavik.ui.webconsole.shared.healthmanager;

import java.io.Serializable;
import java.util.concurrent.TimeUnit;

public class RebalanceMetadataPolicy implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * Defaults to false when neither the builder nor the constructor sets it; DEFAULT_CONFIG does
     * not fill it in because it has no OrDefault counterpart.
     */
    private boolean enable;
    private Boolean restrictToMaintenanceWindow;
    private Long retrySuccessfulPeriodInSec;
    private Long retryFailedPeriodInSec;

    /**
     * Fills every field, so every OrDefault getter yields a non-null value: true for the window
     * restriction, 3600 seconds after a successful run and 43200 seconds after a failed one.
     */
    private static final RebalanceMetadataPolicy DEFAULT_CONFIG = new RebalanceMetadataPolicy.Builder()
        .enable(true)
        .restrictToMaintenanceWindow(true)
        .retrySuccessfulPeriodInSec(TimeUnit.HOURS.toSeconds(1))
        .retryFailedPeriodInSec(TimeUnit.HOURS.toSeconds(12))
        .build();

    public static class Builder {
        private boolean enable;
        private Boolean restrictToMaintenanceWindow;
        private Long retrySuccessfulPeriodInSec;
        private Long retryFailedPeriodInSec;

        public Builder enable(boolean enable) {
            this.enable = enable;
            return this;
        }

        public Builder restrictToMaintenanceWindow(Boolean
                restrictToMaintenanceWindow) {
            this.restrictToMaintenanceWindow = restrictToMaintenanceWindow;
            return this;
        }

        public Builder retrySuccessfulPeriodInSec(Long
                retrySuccessfulPeriodInSec) {
            this.retrySuccessfulPeriodInSec = retrySuccessfulPeriodInSec;
            return this;
        }

        public Builder retryFailedPeriodInSec(Long retryFailedPeriodInSec) {
            this.retryFailedPeriodInSec = retryFailedPeriodInSec;
            return this;
        }

        public RebalanceMetadataPolicy build() {
            return new RebalanceMetadataPolicy(this);
        }
    }

    public RebalanceMetadataPolicy() {
    }

    /**
     * Copies the Builder's fields, so a null the builder received passes through unchanged and is
     * resolved only when an OrDefault getter is called.
     */
    public RebalanceMetadataPolicy(Builder builder) {
        this.enable = builder.enable;
        this.restrictToMaintenanceWindow = builder.restrictToMaintenanceWindow;
        this.retrySuccessfulPeriodInSec = builder.retrySuccessfulPeriodInSec;
        this.retryFailedPeriodInSec = builder.retryFailedPeriodInSec;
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

    public Long getRetrySuccessfulPeriodInSec() {
        return retrySuccessfulPeriodInSec;
    }

    /**
     * Example: if retrySuccessfulPeriodInSec was never set, this returns 3600; if it was set to
     * 600, it returns 600.
     */
    public Long getRetrySuccessfulPeriodInSecOrDefault() {
        return retrySuccessfulPeriodInSec == null
                ? DEFAULT_CONFIG.getRetrySuccessfulPeriodInSec()
                : retrySuccessfulPeriodInSec;
    }

    public Long getRetryFailedPeriodInSec() {
        return retryFailedPeriodInSec;
    }

    /**
     * A stored value is returned even when it is 0 or negative; only null falls back to the
     * 43200-second default.
     */
    public Long getRetryFailedPeriodInSecOrDefault() {
        return retryFailedPeriodInSec == null
                ? DEFAULT_CONFIG.getRetryFailedPeriodInSec()
                : retryFailedPeriodInSec;
    }

    public static RebalanceMetadataPolicy getDefault() {
        return DEFAULT_CONFIG;
    }
}
