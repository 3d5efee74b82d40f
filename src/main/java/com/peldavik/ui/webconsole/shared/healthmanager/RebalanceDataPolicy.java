/*
 * Holds the data rebalancing settings as one serializable value: a primitive on/off flag plus four
 * wrapper-typed settings where null means not configured. Policies come from the chained Builder
 * or from the no-arg constructor, and the constructor that takes a Builder copies each field
 * across. The plain getters return the stored value, which may be null, while each OrDefault
 * getter replaces null with the matching value from the static DEFAULT_CONFIG, giving the
 * effective setting.
 */
package com.peldavik.ui.webconsole.shared.healthmanager;

import java.io.Serializable;
import java.util.concurrent.TimeUnit;

public class RebalanceDataPolicy implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * A primitive, so it is false unless set and has no OrDefault getter; a policy built without
     * calling enable(true) is disabled even though DEFAULT_CONFIG is enabled.
     */
    private boolean enable;
    private Boolean restrictToMaintenanceWindow;
    private Float keepUsageWithinBandFraction;
    private Long retrySuccessfulPeriodInSec;
    private Long retryFailedPeriodInSec;

    /**
     * Every field is set here, so each OrDefault getter never returns null; the retry periods work
     * out to 3600 seconds for success and 43200 seconds for failure. Being static, it is not
     * written when a policy is serialized.
     */
    private static final RebalanceDataPolicy DEFAULT_CONFIG = new RebalanceDataPolicy.Builder()
            .enable(true)
            .restrictToMaintenanceWindow(true)
            .keepUsageWithinBandFraction(0.3f)
            .retrySuccessfulPeriodInSec(TimeUnit.HOURS.toSeconds(1))
            .retryFailedPeriodInSec(TimeUnit.HOURS.toSeconds(12))
            .build();

    public static class Builder {
        private boolean enable;
        private Boolean restrictToMaintenanceWindow;
        private Float keepUsageWithinBandFraction;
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

        public Builder keepUsageWithinBandFraction(Float
                keepUsageWithinBandFraction) {
            this.keepUsageWithinBandFraction = keepUsageWithinBandFraction;
            return this;
        }

        public Builder retrySuccessfulPeriodInSec(Long retrySuccessfulPeriodInSec) {
            this.retrySuccessfulPeriodInSec = retrySuccessfulPeriodInSec;
            return this;
        }

        public Builder retryFailedPeriodInSec(Long retryFailedPeriodInSec) {
            this.retryFailedPeriodInSec = retryFailedPeriodInSec;
            return this;
        }

        /**
         * Copies the builder's current values into a new policy, so changing the builder
         * afterwards leaves policies already built as they are.
         */
        public RebalanceDataPolicy build() {
            return new RebalanceDataPolicy(this);
        }
    }

    public RebalanceDataPolicy() {
    }

    public RebalanceDataPolicy(Builder builder) {
        this.enable = builder.enable;
        this.restrictToMaintenanceWindow = builder.restrictToMaintenanceWindow;
        this.keepUsageWithinBandFraction = builder.keepUsageWithinBandFraction;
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

    public Float getKeepUsageWithinBandFraction() {
        return keepUsageWithinBandFraction;
    }

    /**
     * Example: for a policy built with only enable(true), this returns 0.3f while
     * getKeepUsageWithinBandFraction() returns null.
     */
    public Float getKeepUsageWithinBandFractionOrDefault() {
        return keepUsageWithinBandFraction == null
                ? DEFAULT_CONFIG.getKeepUsageWithinBandFraction()
                : keepUsageWithinBandFraction;
    }

    public Long getRetrySuccessfulPeriodInSec() {
        return retrySuccessfulPeriodInSec;
    }

    public Long getRetrySuccessfulPeriodInSecOrDefault() {
        return retrySuccessfulPeriodInSec == null
                ? DEFAULT_CONFIG.getRetrySuccessfulPeriodInSec()
                : retrySuccessfulPeriodInSec;
    }

    public Long getRetryFailedPeriodInSec() {
        return retryFailedPeriodInSec;
    }

    public Long getRetryFailedPeriodInSecOrDefault() {
        return retryFailedPeriodInSec == null
                ? DEFAULT_CONFIG.getRetryFailedPeriodInSec()
                : retryFailedPeriodInSec;
    }

    /**
     * Returns the single shared instance, not a copy; the class has no setters, so its values stay
     * as built.
     */
    public static RebalanceDataPolicy getDefault() {
        return DEFAULT_CONFIG;
    }
}
