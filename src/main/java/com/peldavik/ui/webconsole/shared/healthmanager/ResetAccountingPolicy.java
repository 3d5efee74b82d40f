/*
 * Holds the accounting reset settings: an enable flag and a nullable maintenance-window flag.
 * isRestrictToMaintenanceWindowOrDefault() turns null into the DEFAULT_CONFIG value, which is
 * false.
 */
package com.peldavik.ui.webconsole.shared.healthmanager;

import java.io.Serializable;

public class ResetAccountingPolicy implements Serializable {
    private static final long serialVersionUID = 1L;
    private boolean enable;
    private Boolean restrictToMaintenanceWindow;

    /**
     * Sets the window restriction to false, so an unset flag resolves to no window restriction.
     */
    private static final ResetAccountingPolicy DEFAULT_CONFIG = new ResetAccountingPolicy.Builder()
        .enable(true)
        .restrictToMaintenanceWindow(false)
        .build();

    public static class Builder {
        private boolean enable;
        private Boolean restrictToMaintenanceWindow;

        public Builder enable(boolean enable) {
            this.enable = enable;
            return this;
        }

        public Builder restrictToMaintenanceWindow(Boolean restrictToMaintenanceWindow) {
            this.restrictToMaintenanceWindow = restrictToMaintenanceWindow;
            return this;
        }

        public ResetAccountingPolicy build() {
            return new ResetAccountingPolicy(this);
        }
    }

    /**
     * Leaves enable false and restrictToMaintenanceWindow null, so the OrDefault getter reports
     * false.
     */
    @Deprecated // Prefer Builder
    public ResetAccountingPolicy() {
    }

    public ResetAccountingPolicy(Builder builder) {
        this.enable = builder.enable;
        this.restrictToMaintenanceWindow = builder.restrictToMaintenanceWindow;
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

    public static ResetAccountingPolicy getDefault() {
        return DEFAULT_CONFIG;
    }
}
