/*
 * Holds one snapshot of monitoring counters as a Serializable value: task counts per state,
 * data-mover task counts, and counts of devices by state, alerts by level or handling, volumes,
 * clients and services. Callers fill a Builder through chained setters and add-methods, then call
 * build(), which copies every builder field one to one into a new SystemStats. Getters only return
 * what was stored. Nothing here computes, sums or checks the counters. Any int that is never set
 * stays 0, and each task list stays null until its first add.
 */
package com.peldavik.ui.webconsole.shared.monitoring;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Values are fixed once built except for the two task lists, which are shared with the builder
 * that made them (see build()).
 */
public class SystemStats implements Serializable {
    /**
     * A fixed serial version keeps serialized forms readable across builds as long as the field
     * layout stays compatible.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Names seven groups of statistics that match the sections of counters in this class; no field
     * or method here takes or returns it.
     */
    public enum StatGroupType {
        ALERT_STATS,
        DEVICE_STATS,
        TASK_STATS,
        DATA_MOVER_STATS,
        VOLUME_STATS,
        CLIENT_STATS,
        SERVICE_STATS
    }

    /**
     * Each setter overwrites its field and returns this for chaining, so calling a setter twice
     * keeps only the last value. The builder has no synchronization, so one instance should be
     * filled from one thread.
     */
    public static class Builder {
        /**
         * Both lists start as null and are created only on the first matching add call.
         */
        private List<TaskCount> taskCounts;
        private List<TaskCount> dataMoverTaskCounts;
        private int volumeCount;
        private int registeredDeviceCount;
        private int unassociatedDeviceCount;
        private int unavailableDeviceCount;
        /**
         * Set by decommissionedDevicCount(int) and read back by
         * SystemStats.getDecommissionedDeviceCount(); the field keeps this name in both classes.
         */
        private int decommissionedDevicCount;
        private int defectiveDeviceCount;
        private int unmountedAvailableDeviceCount;
        private int notOnlineEmptyUndefectiveDeviceCount;
        private int offlineUndefectiveDeviceCount;
        private int onlineUnavailableUndefectiveDeviceCount;
        private int unformattedDeviceCount;
        private int activeInfoAlertCount;
        private int activeWarnAlertCount;
        private int activeErrorAlertCount;
        private int silencedAlertCount;
        private int acknowledgedAlertCount;
        private int clientCount;
        private int availableServiceCount;
        private int unavailableServiceCount;

        /**
         * Appends in call order with no null or duplicate check. For example, two adds of
         * TaskCount entries for the same state leave two separate entries, not one merged count.
         */
        public Builder addTaskCount(TaskCount taskCount) {
            if (this.taskCounts == null) {
                // Creating the list lazily means a builder with no adds hands null, not an empty
                // list, to the built SystemStats.
                this.taskCounts = new ArrayList<TaskCount>();
            }
            this.taskCounts.add(taskCount);

            return this;
        }

        /**
         * Works like addTaskCount but fills a separate list, so task and data-mover counts never
         * mix.
         */
        public Builder addDataMoverTaskCount(TaskCount dataMoverTaskCount) {
            if (this.dataMoverTaskCounts == null) {
                this.dataMoverTaskCounts = new ArrayList<TaskCount>();
            }
            this.dataMoverTaskCounts.add(dataMoverTaskCount);

            return this;
        }

        /**
         * No range check is made on this or any other count setter. A negative value is stored as
         * given, and 0 is also what an unset count holds.
         */
        public Builder volumeCount(int volumeCount) {
            this.volumeCount = volumeCount;
            return this;
        }

        public Builder registeredDeviceCount(int registeredDeviceCount) {
            this.registeredDeviceCount = registeredDeviceCount;
            return this;
        }

        public Builder unassociatedDeviceCount(int unassociatedDeviceCount) {
            this.unassociatedDeviceCount = unassociatedDeviceCount;
            return this;
        }

        public Builder unavailableDeviceCount(int unavailableDeviceCount) {
            this.unavailableDeviceCount = unavailableDeviceCount;
            return this;
        }

        public Builder decommissionedDevicCount(int decommissionedDevicCount) {
            this.decommissionedDevicCount = decommissionedDevicCount;
            return this;
        }

        public Builder defectiveDeviceCount(int defectiveDeviceCount) {
            this.defectiveDeviceCount = defectiveDeviceCount;
            return this;
        }

        public Builder unmountedAvailableDeviceCount(
                int unmountedAvailableDeviceCount) {
            this.unmountedAvailableDeviceCount = unmountedAvailableDeviceCount;
            return this;
        }

        public Builder notOnlineEmptyUndefectiveDeviceCount(
                int notOnlineEmptyUndefectiveDeviceCount) {
            this.notOnlineEmptyUndefectiveDeviceCount =
                    notOnlineEmptyUndefectiveDeviceCount;
            return this;
        }

        public Builder offlineUndefectiveDeviceCount(int offlineUndefectiveDeviceCount) {
            this.offlineUndefectiveDeviceCount = offlineUndefectiveDeviceCount;
            return this;
        }

        public Builder onlineUnavailableUndefectiveDeviceCount(
                int onlineUnavailableUndefectiveDeviceCount) {
            this.onlineUnavailableUndefectiveDeviceCount = onlineUnavailableUndefectiveDeviceCount;
            return this;
        }

        public Builder unformattedDeviceCount(int unformattedDeviceCount) {
            this.unformattedDeviceCount = unformattedDeviceCount;
            return this;
        }

        public Builder activeInfoAlertCount(int activeInfoAlertCount) {
            this.activeInfoAlertCount = activeInfoAlertCount;
            return this;
        }

        public Builder activeWarnAlertCount(int activeWarnAlertCount) {
            this.activeWarnAlertCount = activeWarnAlertCount;
            return this;
        }

        public Builder activeErrorAlertCount(int activeErrorAlertCount) {
            this.activeErrorAlertCount = activeErrorAlertCount;
            return this;
        }

        public Builder silencedAlertCount(int silencedAlertCount) {
            this.silencedAlertCount = silencedAlertCount;
            return this;
        }

        public Builder acknowledgedAlertCount(int acknowledgedAlertCount) {
            this.acknowledgedAlertCount = acknowledgedAlertCount;
            return this;
        }

        public Builder clientCount(int clientCount) {
            this.clientCount = clientCount;
            return this;
        }

        public Builder availableServiceCount(int availableServiceCount) {
            this.availableServiceCount = availableServiceCount;
            return this;
        }

        public Builder unavailableServiceCount(int unavailableServiceCount) {
            this.unavailableServiceCount = unavailableServiceCount;
            return this;
        }

        /**
         * Passes the builder itself to the constructor, which takes the list references as they
         * are. After build(), adds through the same builder grow the list inside the returned
         * SystemStats, and a second build() shares that list with the first.
         */
        public SystemStats build() {
            return new SystemStats(this);
        }

    }

    // fields
    private List<TaskCount> taskCounts;
    /**
     * This list and taskCounts are null when the builder got no matching add call.
     */
    private List<TaskCount> dataMoverTaskCounts;

    private int volumeCount;

    /**
     * The device counters are stored independently; no relation between them is enforced. For
     * example, defectiveDeviceCount may exceed registeredDeviceCount.
     */
    private int registeredDeviceCount;
    private int unassociatedDeviceCount;
    private int unavailableDeviceCount;
    private int decommissionedDevicCount;
    private int defectiveDeviceCount;
    private int unmountedAvailableDeviceCount;
    private int notOnlineEmptyUndefectiveDeviceCount;
    private int offlineUndefectiveDeviceCount;
    private int onlineUnavailableUndefectiveDeviceCount;
    private int unformattedDeviceCount;

    /**
     * Alert counters are also independent; a value given for silenced or acknowledged alerts is
     * not subtracted from the active counts.
     */
    private int activeInfoAlertCount;
    private int activeWarnAlertCount;
    private int activeErrorAlertCount;
    private int silencedAlertCount;
    private int acknowledgedAlertCount;

    private int clientCount;

    private int availableServiceCount;
    private int unavailableServiceCount;

    /**
     * Do not use.
     */
    @Deprecated
    public SystemStats() {
    }

    /**
     * Copies each builder field straight across. A null builder throws NullPointerException on the
     * first field read.
     */
    public SystemStats(Builder builder) {
        // The reference is assigned, not copied, so this object and the builder hold the same
        // list.
        this.taskCounts = builder.taskCounts;
        this.dataMoverTaskCounts = builder.dataMoverTaskCounts;
        this.volumeCount = builder.volumeCount;
        this.registeredDeviceCount = builder.registeredDeviceCount;
        this.unassociatedDeviceCount = builder.unassociatedDeviceCount;
        this.unavailableDeviceCount = builder.unavailableDeviceCount;
        this.decommissionedDevicCount = builder.decommissionedDevicCount;
        this.defectiveDeviceCount = builder.defectiveDeviceCount;
        this.unmountedAvailableDeviceCount = builder.unmountedAvailableDeviceCount;
        this.notOnlineEmptyUndefectiveDeviceCount = builder.notOnlineEmptyUndefectiveDeviceCount;
        this.offlineUndefectiveDeviceCount = builder.offlineUndefectiveDeviceCount;
        this.onlineUnavailableUndefectiveDeviceCount =
                builder.onlineUnavailableUndefectiveDeviceCount;
        this.unformattedDeviceCount = builder.unformattedDeviceCount;
        this.activeInfoAlertCount = builder.activeInfoAlertCount;
        this.activeWarnAlertCount = builder.activeWarnAlertCount;
        this.activeErrorAlertCount = builder.activeErrorAlertCount;
        this.silencedAlertCount = builder.silencedAlertCount;
        this.acknowledgedAlertCount = builder.acknowledgedAlertCount;
        this.clientCount = builder.clientCount;
        this.availableServiceCount = builder.availableServiceCount;
        this.unavailableServiceCount = builder.unavailableServiceCount;
    }


    /**
     * @return task counts, if there are any 
     */
    public List<TaskCount> getTaskCounts() {
        // Returns null when no task count was added, so callers need a null check before
        // iterating; otherwise entries come in the order they were added.
        return taskCounts;
    }

    /**
     * @return data mover task counts, if there are any 
     */
    public List<TaskCount> getDataMoverTaskCounts() {
        // Same null rule as getTaskCounts, for the separate data-mover list.
        return dataMoverTaskCounts;
    }

    /**
     * @return the number of configured volumes
     */
    public int getVolumeCount() {
        return volumeCount;
    }

    /**
     * @return the number of devices registered in the system
     */
    public int getRegisteredDeviceCount() {
        return registeredDeviceCount;
    }

    /**
     * @return the number of unassociated devices
     */
    public int getUnassociatedDeviceCount() {
        return unassociatedDeviceCount;
    }

    /**
     * @return the number of unavailable devices
     */
    public int getUnavailableDeviceCount() {
        return unavailableDeviceCount;
    }

    /**
     * @return the number of decommissioned devices
     */
    public int getDecommissionedDeviceCount() {
        // Reads the decommissionedDevicCount field set through the builder's
        // decommissionedDevicCount(int).
        return decommissionedDevicCount;
    }

    /**
     * @return the number of defective devices
     */
    public int getDefectiveDeviceCount() {
        return defectiveDeviceCount;
    }

    /**
     * @return the number of available devices that are not mounted
     */
    public int getUnmountedAvailableDeviceCount() {
        return unmountedAvailableDeviceCount;
    }

    /**
     * @return the number of devices that are not online, empty and
     *         undefective
     */    
    public int getNotOnlineEmptyUndefectiveDeviceCount() {
        // Returns the value passed to the builder's notOnlineEmptyUndefectiveDeviceCount(int), or
        // 0 if it was never called.
        return notOnlineEmptyUndefectiveDeviceCount;
    }
    
    /**
     * @return the number of offline devices that are undefective
     */
    public int getOfflineUndefectiveDeviceCount() {
        return offlineUndefectiveDeviceCount;
    }

    /**
     * @return the number of undefective devices that are online but unavailable
     */
    public int getOnlineUnavailableUndefectiveDeviceCount() {
        return onlineUnavailableUndefectiveDeviceCount;
    }

    /**
     * @return the number of unformatted devices
     */
    public int getUnformattedDeviceCount() {
        return unformattedDeviceCount;
    }

    /**
     * @return the number of active info alerts in the system
     */
    public int getActiveInfoAlertCount() {
        return activeInfoAlertCount;
    }

    /**
     * @return the number of active warn alerts in the system
     */
    public int getActiveWarnAlertCount() {
        return activeWarnAlertCount;
    }

    /**
     * @return the number of active error alerts in the system
     */
    public int getActiveErrorAlertCount() {
        return activeErrorAlertCount;
    }

    /**
     * @return the number of silenced alerts in the system
     */
    public int getSilencedAlertCount() {
        return silencedAlertCount;
    }

    /**
     * @return the number of acknowledged alerts in the system
     */
    public int getAcknowledgedAlertCount() {
        return acknowledgedAlertCount;
    }

    /**
     * @return the number of registered clients
     */
    public int getClientCount() {
        return clientCount;
    }

    /**
     * @return the number of available services
     */
    public int getAvailableServiceCount() {
        return availableServiceCount;
    }

    /**
     * @return the number of unavailable services
     */
    public int getUnavailableServiceCount() {
        // Like every count getter here, this returns the stored int unchanged; no totals are
        // derived.
        return unavailableServiceCount;
    }

}
