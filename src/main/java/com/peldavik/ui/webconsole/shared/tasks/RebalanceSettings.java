/*
 * Holds an overutilized and an underutilized threshold as integer percentages. They can be set
 * either through the nested Builder or through setters on an instance made with the public
 * no-argument constructor.
 */
package com.peldavik.ui.webconsole.shared.tasks;

import java.io.Serializable;

public class RebalanceSettings implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * Package-private rather than private, so other classes in this package can read and write
     * both thresholds directly without the setters.
     */
    int overutilizedThresholdPercentage;
    int underutilizedThresholdPercentage;

    public static class Builder {
        int overutilizedThresholdPercentage;
        int underutilizedThresholdPercentage;

        public Builder overutilizedThresholdPercentage(int overutilizedThresholdPercentage) {
            this.overutilizedThresholdPercentage = overutilizedThresholdPercentage;
            return this;
        }

        public Builder underutilizedThresholdPercentage(int underutilizedThresholdPercentage) {
            this.underutilizedThresholdPercentage = underutilizedThresholdPercentage;
            return this;
        }

        /**
         * No check is made on range or order. For example, over 60 with under 80, or 150 with -5,
         * are stored exactly as given, and unset thresholds are 0.
         */
        public RebalanceSettings build() {
            return new RebalanceSettings(this);
        }
    }

    public RebalanceSettings() {
    }

    private RebalanceSettings(Builder builder) {
        this.overutilizedThresholdPercentage = builder.overutilizedThresholdPercentage;
        this.underutilizedThresholdPercentage = builder.underutilizedThresholdPercentage;
    }

    public int getOverutilizedThresholdPercentage() {
        return overutilizedThresholdPercentage;
    }

    public void setOverutilizedThresholdPercentage(int overutilizedThresholdPercentage) {
        this.overutilizedThresholdPercentage = overutilizedThresholdPercentage;
    }

    public int getUnderutilizedThresholdPercentage() {
        return underutilizedThresholdPercentage;
    }

    public void setUnderutilizedThresholdPercentage(int underutilizedThresholdPercentage) {
        this.underutilizedThresholdPercentage = underutilizedThresholdPercentage;
    }
}
