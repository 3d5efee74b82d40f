/*
 * Carries a snapshot of health manager state. It holds the state and start time of the next
 * maintenance window, counts of devices, volumes, hosts and tasks with work due or running, and an
 * overall health verdict with textual reasons. Values are gathered in the nested Builder and
 * copied in by the builder constructor. The status exposes only getters, so it cannot be changed
 * through its own methods, except through the reasons list it shares with the builder.
 */
package com.peldavik.ui.webconsole.shared.healthmanager;

import com.google.common.collect.Lists;

import java.io.Serializable;
import java.util.List;

import javax.annotation.Nullable;

/**
 * This class contains status information from the HealthManager.
 */
public class HealthManagerStatus implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * The health group corresponding to the data structure of this class.
     */
    public enum HealthGroupType {
        STATUS,
    }

    /**
     * States of the next maintenance window.
     */
    public enum MaintenanceWindowMode {
        ACTIVE,
        SCHEDULED,
        HEALTH_MANAGER_DISABLED,
        ALWAYS,
    }

    /**
     * System health status.
     */
    public enum SystemHealth {
        HEALTHY,
        DEGRADED,
    }

    /**
     * Unset counts and the window start stay 0, while the window state, health and reasons stay
     * null. Each setter overwrites its value, whereas the reasons method appends.
     */
    public static class Builder {
        private MaintenanceWindowMode nextMaintenanceWindowState;
        private long nextMaintenanceWindowStartMs;
        private int devicesWithCleanupDue;
        private int devicesWithFstrimDue;
        private int volumesWithScrubDue;
        private int runningHealthManagerTasks;
        private int defectiveDevices;
        private int devicesWithCatchupDue;
        private int volumesWithEnforcePlacementDue;
        private int hostsWithVersionUpdateDue;
        private SystemHealth systemHealth;
        private List<String> systemHealthReasons;

        public Builder nextMaintenanceWindowState(MaintenanceWindowMode nextMaintenanceWindowState) {
            this.nextMaintenanceWindowState = nextMaintenanceWindowState;
            return this;
        }

        public Builder nextMaintenanceWindowStartMs(long nextMaintenanceWindowStartMs) {
            this.nextMaintenanceWindowStartMs = nextMaintenanceWindowStartMs;
            return this;
        }

        public Builder devicesWithCleanupDue(int devicesWithCleanupDue) {
            this.devicesWithCleanupDue = devicesWithCleanupDue;
            return this;
        }

        public Builder devicesWithFstrimDue(int devicesWithFstrimDue) {
            this.devicesWithFstrimDue = devicesWithFstrimDue;
            return this;
        }

        public Builder volumesWithScrubDue(int volumesWithScrubDue) {
            this.volumesWithScrubDue = volumesWithScrubDue;
            return this;
        }

        public Builder runningHealthManagerTasks(int runningHealthManagerTasks) {
            this.runningHealthManagerTasks = runningHealthManagerTasks;
            return this;
        }

        public Builder defectiveDevices(int defectiveDevices) {
            this.defectiveDevices = defectiveDevices;
            return this;
        }

        public Builder devicesWithCatchupDue(int devicesWithCatchupDue) {
            this.devicesWithCatchupDue = devicesWithCatchupDue;
            return this;
        }

        public Builder volumesWithEnforcePlacementDue(int volumesWithEnforcePlacementDue) {
            this.volumesWithEnforcePlacementDue = volumesWithEnforcePlacementDue;
            return this;
        }

        public Builder hostsWithVersionUpdateDue(int hostsWithVersionUpdateDue) {
            this.hostsWithVersionUpdateDue = hostsWithVersionUpdateDue;
            return this;
        }

        public Builder systemHealth(SystemHealth systemHealth) {
            this.systemHealth = systemHealth;
            return this;
        }

        /**
         * Creates the list on the first call and appends on every call, so two calls with two
         * reasons each give four entries in call order. Passing null makes ArrayList.addAll throw
         * NullPointerException. Passing an empty list still creates an empty list, which the
         * status then returns instead of null.
         */
        public Builder addAllSystemHealtReasons(List<String> systemHealthReasons) {
            if (this.systemHealthReasons == null) {
                this.systemHealthReasons = Lists.newArrayList();
            }
            this.systemHealthReasons.addAll(systemHealthReasons);
            return this;
        }

        /**
         * The built status holds the builder's own reasons list, so reasons added to this builder
         * after build also appear in that status.
         */
        public HealthManagerStatus build() {
            return new HealthManagerStatus(this);
        }
    }

    /**
     * Leaves every count and the window start at 0, and the window state, health and reasons null.
     */
    @Deprecated
    public HealthManagerStatus() {

    }

    /**
     * Assigns each field from the builder without validation, so negative counts or a null state
     * pass through unchanged.
     */
    public HealthManagerStatus(Builder builder) {
        this.nextMaintenanceWindowState = builder.nextMaintenanceWindowState;
        this.nextMaintenanceWindowStartMs = builder.nextMaintenanceWindowStartMs;
        this.devicesWithCleanupDue = builder.devicesWithCleanupDue;
        this.devicesWithFstrimDue = builder.devicesWithFstrimDue;
        this.volumesWithScrubDue = builder.volumesWithScrubDue;
        this.runningHealthManagerTasks = builder.runningHealthManagerTasks;
        this.defectiveDevices = builder.defectiveDevices;
        this.devicesWithCatchupDue = builder.devicesWithCatchupDue;
        this.volumesWithEnforcePlacementDue = builder.volumesWithEnforcePlacementDue;
        this.hostsWithVersionUpdateDue = builder.hostsWithVersionUpdateDue;
        this.systemHealth = builder.systemHealth;
        this.systemHealthReasons = builder.systemHealthReasons;
    }

    private MaintenanceWindowMode nextMaintenanceWindowState;
    private long nextMaintenanceWindowStartMs;
    private int devicesWithCleanupDue;
    private int devicesWithFstrimDue;
    private int volumesWithScrubDue;
    private int runningHealthManagerTasks;
    private int defectiveDevices;
    private int devicesWithCatchupDue;
    private int volumesWithEnforcePlacementDue;
    private int hostsWithVersionUpdateDue;
    private SystemHealth systemHealth;
    private List<String> systemHealthReasons;

    /**
     * Null when the builder never set it or the deprecated constructor was used, although it is
     * not annotated Nullable.
     */
    public MaintenanceWindowMode getNextMaintenanceWindowState() {
        return nextMaintenanceWindowState;
    }

    /**
     * Returns 0 when never set, which a caller cannot tell apart from a stored value of 0.
     */
    public long getNextMaintenanceWindowStartMs() {
        return nextMaintenanceWindowStartMs;
    }

    public int getDevicesWithCleanupDue() {
        return devicesWithCleanupDue;
    }

    public int getDevicesWithFstrimDue() {
        return devicesWithFstrimDue;
    }

    public int getVolumesWithScrubDue() {
        return volumesWithScrubDue;
    }

    public int getRunningHealthManagerTasks() {
        return runningHealthManagerTasks;
    }

    public int getDefectiveDevices() {
        return defectiveDevices;
    }

    public int getDevicesWithCatchupDue() {
        return devicesWithCatchupDue;
    }

    public int getVolumesWithEnforcePlacementDue() {
        return volumesWithEnforcePlacementDue;
    }

    public int getHostsWithVersionUpdateDue() {
        return hostsWithVersionUpdateDue;
    }

    /**
     * Null when the builder never set a health value or the deprecated constructor was used.
     */
    @Nullable
    public SystemHealth getSystemHealth() {
        return systemHealth;
    }

    /**
     * Null unless addAllSystemHealtReasons was called on the builder; otherwise the shared list
     * itself is returned.
     */
    public List<String> getSystemHealthReasons() {
        return systemHealthReasons;
    }
}
