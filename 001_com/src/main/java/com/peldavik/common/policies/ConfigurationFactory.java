package com.peldavik.common.policies;

import com.peldavik.proto.GLOBALCONFIGURATION;
import com.peldavik.proto.POLICIESDATAMODEL;
import com.peldavik.proto.VOLUMECONFIGURATION;

/** Turns the policies that apply to a volume into the configuration its services work with. */
public final class ConfigurationFactory {

    private ConfigurationFactory() {
    }

    /** The volume's configuration: where its files' data is placed. */
    public static VOLUMECONFIGURATION.VolumeConfiguration.Builder newConfigurationBuilder(
            POLICIESDATAMODEL.Policies policies) {
        return VOLUMECONFIGURATION.VolumeConfiguration.newBuilder()
                .setPlacementConfiguration(createPlacementBuilder(policies));
    }

    /** How often the volume is snapshotted and how long a snapshot is kept. */
    public static VOLUMECONFIGURATION.VolumeSnapshotConfiguration.Builder newSnapshotConfigurationBuilder(
            POLICIESDATAMODEL.Policies policies) {
        VOLUMECONFIGURATION.VolumeSnapshotConfiguration.Builder builder =
                VOLUMECONFIGURATION.VolumeSnapshotConfiguration.newBuilder();
        if (policies.hasVolumeSnapshotFrequency()) {
            builder.setSnapshotIntervalS(policies.getVolumeSnapshotFrequency().getIntervalS());
        }
        if (policies.hasVolumeSnapshotRetention()) {
            builder.setSnapshotLifetimeS(policies.getVolumeSnapshotRetention().getLifetimeS());
        }
        return builder;
    }

    /**
     * The placement of file data: the device tags of the tag based placement policy, the failure
     * domain the replicas are spread over (none for DISK: every device is its own) and whether
     * devices local to the client are preferred.
     */
    public static VOLUMECONFIGURATION.PlacementConfiguration.Builder createPlacementBuilder(
            POLICIESDATAMODEL.Policies policies) {
        VOLUMECONFIGURATION.PlacementConfiguration.Builder builder =
                VOLUMECONFIGURATION.PlacementConfiguration.newBuilder();
        if (policies.hasFileTagBasedPlacement()) {
            POLICIESDATAMODEL.TagBasedPlacementPolicy tags = policies.getFileTagBasedPlacement();
            if (tags.getRequiredTagCount() > 0) {
                builder.setRequiredDeviceTags(VOLUMECONFIGURATION.PlacementConfiguration.Tags.newBuilder()
                        .addAllTags(tags.getRequiredTagList()));
            }
            if (tags.getForbiddenTagCount() > 0) {
                builder.setForbiddenDeviceTags(VOLUMECONFIGURATION.PlacementConfiguration.Tags.newBuilder()
                        .addAllTags(tags.getForbiddenTagList()));
            }
            if (tags.hasSoftenTagRequirements()) {
                builder.setSoftenTagRequirements(tags.getSoftenTagRequirements());
            }
        }
        POLICIESDATAMODEL.FailureDomainPlacementPolicy.Type type =
                policies.getFileFailureDomainPlacement().getType();
        if (policies.hasFileFailureDomainPlacement()
                && type != POLICIESDATAMODEL.FailureDomainPlacementPolicy.Type.DISK) {
            // The numbers of MACHINE and up are those of FailureDomainType plus one.
            builder.setFailureDomainType(GLOBALCONFIGURATION.FailureDomainType.forNumber(type.getNumber() - 1));
        }
        if (policies.getSpecialFilePlacement().hasPreferClientLocalDevices()) {
            builder.setPreferClientLocalDevice(
                    policies.getSpecialFilePlacement().getPreferClientLocalDevices());
        }
        return builder;
    }
}
