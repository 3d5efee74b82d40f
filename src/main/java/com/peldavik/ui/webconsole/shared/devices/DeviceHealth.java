/*
 * Pairs a DeviceHealthStatus with a free-text error report, set through the Builder and read
 * through getters. DeviceDescriptorDetails.isDefective treats a device as defective only when this
 * status is DEFECTIVE.
 */
package com.peldavik.ui.webconsole.shared.devices;

import java.io.Serializable;

public class DeviceHealth implements Serializable {

    private static final long serialVersionUID = 1L;

    public enum DeviceHealthStatus {
        HEALTHY,
        DEFECTIVE
    }

    public static class Builder {
        private DeviceHealthStatus healthStatus;
        private String errorReport;

        public Builder healthStatus(DeviceHealthStatus healthStatus) {
            this.healthStatus = healthStatus;
            return this;
        }

        public Builder errorReport(String errorReport) {
            this.errorReport = errorReport;
            return this;
        }

        public DeviceHealth build() {
            return new DeviceHealth(this);
        }
    }

    private DeviceHealthStatus healthStatus;
    private String errorReport;

    /**
     * Leaves both status and report null, which isDefective reads as not defective.
     */
    public DeviceHealth() {
    }

    public DeviceHealth(Builder builder) {
        this.healthStatus = builder.healthStatus;
        this.errorReport = builder.errorReport;
    }

    public DeviceHealthStatus getHealthStatus() {
        return healthStatus;
    }

    public String getErrorReport() {
        return errorReport;
    }
}
