/*
 * Aggregates the health manager's on/off flag, a maintenance window given as a list of
 * RestrictTime entries, and one policy object per kind of background task into a serializable
 * value. Instances come from the nested Builder, whose setters record references that the Builder
 * constructor then copies field by field. The no-argument constructor instead leaves every field
 * null and enable false. A static default wires in each policy's own getDefault instance.
 * hasEnabledPoliciesRestrictedToMaintenanceWindow reads those policies to tell whether any
 * qualifying one is tied to the window.
 */
package com.peldavik.ui.webconsole.shared.healthmanager;

import com.peldavik.ui.webconsole.shared.monitoring.rules.RestrictTime;

import java.io.Serializable;
import java.util.List;

public class HealthManagerConfig implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Collects settings before construction. Unset policy fields stay null and enable stays false.
     * Each setter returns the builder so calls chain in any order, and calling a setter twice
     * keeps only the last value.
     */
    public static class Builder {
        private boolean enable;
        /**
         * Stored by reference, so the list passed in is the very list later held by the built
         * config.
         */
        private List<RestrictTime> maintenanceWindow;
        private RebalanceDataPolicy rebalanceDataPolicy;
        private RebalanceMetadataPolicy rebalanceMetadataPolicy;
        private CatchupPolicy catchupPolicy;
        private FstrimPolicy fstrimPolicy;
        private CleanupPolicy cleanupPolicy;
        private ScrubPolicy scrubPolicy;
        private HandleDefectiveDevicesPolicy handleDefectiveDevicesPolicy;
        private RegenerateUnavailableServicePolicy regenerateUnavailableServicePolicy;
        private EnforcePlacementPolicy enforcePlacementPolicy;
        private EraseSnapshotPolicy eraseSnapshotPolicy;
        private EraseVolumePolicy eraseVolumePolicy;
        private ResetAccountingPolicy resetAccountingPolicy;
        private AutomaticReleaseRolloutPolicy automaticReleaseRolloutPolicy;
        private TieringPolicy tieringPolicy;
        private RecodePolicy recodePolicy;
        private EjectableDevicesPolicy ejectableDevicesPolicy;
        private RetentionCleanupPolicy retentionCleanupPolicy;

        public Builder enable(boolean enable) {
            this.enable = enable;
            return this;
        }

        public Builder maintenanceWindow(List<RestrictTime> maintenanceWindow) {
            this.maintenanceWindow = maintenanceWindow;
            return this;
        }

        /**
         * Like every policy setter, it accepts null, which leaves that policy absent in the built
         * config.
         */
        public Builder rebalanceDataPolicy(RebalanceDataPolicy rebalanceDataPolicy) {
            this.rebalanceDataPolicy = rebalanceDataPolicy;
            return this;
        }

        public Builder rebalanceMetadataPolicy(RebalanceMetadataPolicy rebalanceMetadataPolicy) {
            this.rebalanceMetadataPolicy = rebalanceMetadataPolicy;
            return this;
        }

        public Builder catchupPolicy(CatchupPolicy catchupPolicy) {
            this.catchupPolicy = catchupPolicy;
            return this;
        }

        public Builder fstrimPolicy(FstrimPolicy fstrimPolicy) {
            this.fstrimPolicy = fstrimPolicy;
            return this;
        }

        public Builder cleanupPolicy(CleanupPolicy cleanupPolicy) {
            this.cleanupPolicy = cleanupPolicy;
            return this;
        }

        public Builder scrubPolicy(ScrubPolicy scrubPolicy) {
            this.scrubPolicy = scrubPolicy;
            return this;
        }

        public Builder enforcePlacementPolicy(EnforcePlacementPolicy enforcePlacementPolicy) {
            this.enforcePlacementPolicy = enforcePlacementPolicy;
            return this;
        }

        public Builder tieringPolicy(TieringPolicy tieringPolicy) {
            this.tieringPolicy = tieringPolicy;
            return this;
        }

        public Builder recodePolicy(RecodePolicy recodePolicy) {
            this.recodePolicy = recodePolicy;
            return this;
        }

        public Builder eraseSnapshotPolicy(EraseSnapshotPolicy eraseSnapshotPolicy) {
            this.eraseSnapshotPolicy = eraseSnapshotPolicy;
            return this;
        }

        public Builder eraseVolumePolicy(EraseVolumePolicy eraseVolumePolicy) {
            this.eraseVolumePolicy = eraseVolumePolicy;
            return this;
        }

        public Builder handleDefectiveDevicesPolicy(
                HandleDefectiveDevicesPolicy handleDefectiveDevicesPolicy) {
            this.handleDefectiveDevicesPolicy = handleDefectiveDevicesPolicy;
            return this;
        }

        public Builder regenerateUnavailableServicePolicy(
                RegenerateUnavailableServicePolicy regenerateUnavailableServicePolicy) {
            this.regenerateUnavailableServicePolicy = regenerateUnavailableServicePolicy;
            return this;
        }

        public Builder resetAccountingPolicy(ResetAccountingPolicy resetAccountingPolicy) {
            this.resetAccountingPolicy = resetAccountingPolicy;
            return this;
        }

        public Builder automaticReleaseRolloutPolicy(
                AutomaticReleaseRolloutPolicy automaticReleaseRolloutPolicy) {
            this.automaticReleaseRolloutPolicy = automaticReleaseRolloutPolicy;
            return this;
        }

        public Builder ejectableDevicesPolicy(EjectableDevicesPolicy ejectableDevicesPolicy) {
            this.ejectableDevicesPolicy = ejectableDevicesPolicy;
            return this;
        }

        public Builder retentionCleanupPolicy(RetentionCleanupPolicy retentionCleanupPolicy) {
            this.retentionCleanupPolicy = retentionCleanupPolicy;
            return this;
        }

        /**
         * Can be called repeatedly, and each call creates a new config from the builder's current
         * fields. The policy objects and the window list are shared between those configs, because
         * the constructor only assigns references.
         */
        public HealthManagerConfig build() {
            return new HealthManagerConfig(this);
        }
    }

    /**
     * Built once during class initialization, with enable true and each policy's getDefault
     * result. maintenanceWindow is never set here, so the default's window is null. Every
     * getDefault call runs inside this initializer, so those policy defaults are created before
     * this one exists.
     */
    private static final HealthManagerConfig DEFAULT_CONFIG =
            new Builder().enable(true).rebalanceDataPolicy(RebalanceDataPolicy.getDefault())
                    .rebalanceMetadataPolicy(RebalanceMetadataPolicy.getDefault())
                    .catchupPolicy(CatchupPolicy.getDefault())
                    .fstrimPolicy(FstrimPolicy.getDefault())
                    .cleanupPolicy(CleanupPolicy.getDefault())
                    .handleDefectiveDevicesPolicy(HandleDefectiveDevicesPolicy.getDefault())
                    .scrubPolicy(ScrubPolicy.getDefault())
                    .regenerateUnavailableServicePolicy(
                            RegenerateUnavailableServicePolicy.getDefault())
                    .enforcePlacementPolicy(EnforcePlacementPolicy.getDefault())
                    .eraseSnapshotPolicy(EraseSnapshotPolicy.getDefault())
                    .eraseVolumePolicy(EraseVolumePolicy.getDefault())
                    .resetAccountingPolicy(ResetAccountingPolicy.getDefault())
                    .automaticReleaseRolloutPolicy(AutomaticReleaseRolloutPolicy.getDefault())
                    .tieringPolicy(TieringPolicy.getDefault())
                    .recodePolicy(RecodePolicy.getDefault())
                    .ejectableDevicesPolicy(EjectableDevicesPolicy.getDefault())
                    .retentionCleanupPolicy(RetentionCleanupPolicy.getDefault()).build();

    /**
     * These fields mirror the builder's fields one for one. Any policy field and the window may be
     * null, so readers must check before dereferencing, as
     * hasEnabledPoliciesRestrictedToMaintenanceWindow does.
     */
    private boolean enable;
    private List<RestrictTime> maintenanceWindow;
    private RebalanceDataPolicy rebalanceDataPolicy;
    private RebalanceMetadataPolicy rebalanceMetadataPolicy;
    private CatchupPolicy catchupPolicy;
    private FstrimPolicy fstrimPolicy;
    private CleanupPolicy cleanupPolicy;
    private ScrubPolicy scrubPolicy;
    private HandleDefectiveDevicesPolicy handleDefectiveDevicesPolicy;
    private RegenerateUnavailableServicePolicy regenerateUnavailableServicePolicy;
    private EnforcePlacementPolicy enforcePlacementPolicy;
    private EraseSnapshotPolicy eraseSnapshotPolicy;
    private EraseVolumePolicy eraseVolumePolicy;
    private ResetAccountingPolicy resetAccountingPolicy;
    private AutomaticReleaseRolloutPolicy automaticReleaseRolloutPolicy;
    private TieringPolicy tieringPolicy;
    private RecodePolicy recodePolicy;
    private EjectableDevicesPolicy ejectableDevicesPolicy;
    private RetentionCleanupPolicy retentionCleanupPolicy;

    /**
     * Leaves enable false and every other field null, so a config made this way reports no policy
     * and no window.
     */
    public HealthManagerConfig() {
    }

    /**
     * Copies each builder field by plain reference assignment. A new policy has to be added to the
     * builder, to the fields, here and to the default chain; otherwise it stays null in every
     * built config.
     */
    public HealthManagerConfig(Builder builder) {
        this.enable = builder.enable;
        this.maintenanceWindow = builder.maintenanceWindow;
        this.rebalanceDataPolicy = builder.rebalanceDataPolicy;
        this.rebalanceMetadataPolicy = builder.rebalanceMetadataPolicy;
        this.catchupPolicy = builder.catchupPolicy;
        this.fstrimPolicy = builder.fstrimPolicy;
        this.cleanupPolicy = builder.cleanupPolicy;
        this.scrubPolicy = builder.scrubPolicy;
        this.handleDefectiveDevicesPolicy = builder.handleDefectiveDevicesPolicy;
        this.regenerateUnavailableServicePolicy = builder.regenerateUnavailableServicePolicy;
        this.enforcePlacementPolicy = builder.enforcePlacementPolicy;
        this.eraseSnapshotPolicy = builder.eraseSnapshotPolicy;
        this.eraseVolumePolicy = builder.eraseVolumePolicy;
        this.resetAccountingPolicy = builder.resetAccountingPolicy;
        this.automaticReleaseRolloutPolicy = builder.automaticReleaseRolloutPolicy;
        this.tieringPolicy = builder.tieringPolicy;
        this.recodePolicy = builder.recodePolicy;
        this.ejectableDevicesPolicy = builder.ejectableDevicesPolicy;
        this.retentionCleanupPolicy = builder.retentionCleanupPolicy;
    }

    /**
     * Master flag of the config, which hasEnabledPoliciesRestrictedToMaintenanceWindow does not
     * read.
     */
    public boolean isEnable() {
        return enable;
    }

    /**
     * May be null, as it is in the default config. The stored list itself is returned, not a copy.
     */
    public List<RestrictTime> getMaintenanceWindow() {
        return maintenanceWindow;
    }

    /**
     * Each policy getter returns the stored object, which is null when the builder never set it.
     */
    public RebalanceDataPolicy getRebalanceDataPolicy() {
        return rebalanceDataPolicy;
    }

    public RebalanceMetadataPolicy getRebalanceMetadataPolicy() {
        return rebalanceMetadataPolicy;
    }

    public CatchupPolicy getCatchupPolicy() {
        return catchupPolicy;
    }

    public FstrimPolicy getFstrimPolicy() {
        return fstrimPolicy;
    }

    public CleanupPolicy getCleanupPolicy() {
        return cleanupPolicy;
    }

    public ScrubPolicy getScrubPolicy() {
        return scrubPolicy;
    }

    public HandleDefectiveDevicesPolicy getHandleDefectiveDevicesPolicy() {
        return handleDefectiveDevicesPolicy;
    }

    public RegenerateUnavailableServicePolicy getRegenerateUnavailableServicePolicy() {
        return regenerateUnavailableServicePolicy;
    }

    public EnforcePlacementPolicy getEnforcePlacementPolicy() {
        return enforcePlacementPolicy;
    }

    public EraseSnapshotPolicy getEraseSnapshotPolicy() {
        return eraseSnapshotPolicy;
    }

    public EraseVolumePolicy getEraseVolumePolicy() {
        return eraseVolumePolicy;
    }

    public ResetAccountingPolicy getResetAccountingPolicy() {
        return resetAccountingPolicy;
    }

    public AutomaticReleaseRolloutPolicy getAutomaticReleaseRolloutPolicy() {
        return automaticReleaseRolloutPolicy;
    }

    public TieringPolicy getTieringPolicy() {
        return tieringPolicy;
    }

    public RecodePolicy getRecodePolicy() {
        return recodePolicy;
    }

    public EjectableDevicesPolicy getEjectableDevicesPolicy() {
        return ejectableDevicesPolicy;
    }

    public RetentionCleanupPolicy getRetentionCleanupPolicy() {
        return retentionCleanupPolicy;
    }

    /**
     * Checks the policies in a fixed order and returns true at the first non-null one whose
     * conditions all hold. For most of them those conditions are isEnable and
     * isRestrictToMaintenanceWindowOrDefault. The catchup, handle-defective-devices and
     * ejectable-devices policies are not consulted, and neither are this config's enable flag and
     * window list. For example, if only an enabled scrub policy restricted to the window is set,
     * the method returns true at the scrub check. A config from the no-argument constructor
     * returns false.
     */
    public boolean hasEnabledPoliciesRestrictedToMaintenanceWindow() {
        // The null test comes first, so short-circuit evaluation never calls isEnable on a missing
        // policy.
        if (rebalanceDataPolicy != null && rebalanceDataPolicy.isEnable()
                && rebalanceDataPolicy.isRestrictToMaintenanceWindowOrDefault()) {
            return true;
        }
        if (rebalanceMetadataPolicy != null && rebalanceMetadataPolicy.isEnable()
                && rebalanceMetadataPolicy.isRestrictToMaintenanceWindowOrDefault()) {
            return true;
        }
        if (fstrimPolicy != null && fstrimPolicy.isEnable()
                && fstrimPolicy.isRestrictToMaintenanceWindowOrDefault()) {
            return true;
        }
        if (cleanupPolicy != null && cleanupPolicy.isEnable()
                && cleanupPolicy.isRestrictToMaintenanceWindowOrDefault()) {
            return true;
        }
        if (scrubPolicy != null && scrubPolicy.isEnable()
                && scrubPolicy.isRestrictToMaintenanceWindowOrDefault()) {
            return true;
        }
        if (regenerateUnavailableServicePolicy != null
                && regenerateUnavailableServicePolicy.isEnable()
                && regenerateUnavailableServicePolicy.isRestrictToMaintenanceWindowOrDefault()) {
            return true;
        }
        if (enforcePlacementPolicy != null && enforcePlacementPolicy.isEnable()
                && enforcePlacementPolicy.isRestrictToMaintenanceWindowOrDefault()) {
            return true;
        }
        if (eraseSnapshotPolicy != null && eraseSnapshotPolicy.isEnable()
                && eraseSnapshotPolicy.isRestrictToMaintenanceWindowOrDefault()) {
            return true;
        }
        if (eraseVolumePolicy != null
                && eraseVolumePolicy.isRestrictToMaintenanceWindowOrDefault()) {
            return true;
        }
        if (resetAccountingPolicy != null && resetAccountingPolicy.isEnable()
                && resetAccountingPolicy.isRestrictToMaintenanceWindowOrDefault()) {
            return true;
        }
        if (automaticReleaseRolloutPolicy != null && automaticReleaseRolloutPolicy.isEnable()
                && automaticReleaseRolloutPolicy.isRestrictToMaintenanceWindowOrDefault()) {
            return true;
        }
        if (tieringPolicy != null && tieringPolicy.isEnable()
                && tieringPolicy.isRestrictToMaintenanceWindowOrDefault()) {
            return true;
        }
        if (recodePolicy != null && recodePolicy.isEnable()
                && recodePolicy.isRestrictToMaintenanceWindowOrDefault()) {
            return true;
        }
        if (retentionCleanupPolicy != null && retentionCleanupPolicy.isEnable()
                && retentionCleanupPolicy.isRestrictToMaintenanceWindowOrDefault()) {
            return true;
        }
        // Reached only when no checked policy qualified, which includes the case where all of them
        // are null.
        return false;
    }

    /**
     * Returns the single shared instance, not a copy, so every caller sees the same object.
     */
    public static HealthManagerConfig getDefault() {
        return DEFAULT_CONFIG;
    }
}
