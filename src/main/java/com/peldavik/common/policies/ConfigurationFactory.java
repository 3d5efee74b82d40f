package com.peldavik.common.policies;

import com.peldavik.proto.FILEDATAMODEL;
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
        // Only placement is derived from the policies; the other configuration fields stay unset.
        return VOLUMECONFIGURATION.VolumeConfiguration.newBuilder()
                .setPlacementConfiguration(createPlacementBuilder(policies));
    }

    /** How often the volume is snapshotted and how long a snapshot is kept. */
    public static VOLUMECONFIGURATION.VolumeSnapshotConfiguration.Builder newSnapshotConfigurationBuilder(
            POLICIESDATAMODEL.Policies policies) {
        VOLUMECONFIGURATION.VolumeSnapshotConfiguration.Builder builder =
                VOLUMECONFIGURATION.VolumeSnapshotConfiguration.newBuilder();
        // Unset policies leave the interval or lifetime unset rather than zero.
        if (policies.hasVolumeSnapshotFrequency()) {
            builder.setSnapshotIntervalS(policies.getVolumeSnapshotFrequency().getIntervalS());
        }
        if (policies.hasVolumeSnapshotRetention()) {
            builder.setSnapshotLifetimeS(policies.getVolumeSnapshotRetention().getLifetimeS());
        }
        return builder;
    }

    /** The layout of new files by the policies' redundancy (file_redundancy). */
    public static VOLUMECONFIGURATION.FileLayoutConfiguration.Builder createDefaultLayoutBuilder(
            POLICIESDATAMODEL.Policies policies) {
        // An unset file_redundancy gives the enum's default; anything but EC gets the replicated
        // layout.
        return createLayoutBuilder(policies, policies.getFileRedundancy().getRedundancy());
    }

    /**
     * The layout of a file with the given redundancy: the file structure and distribution of the
     * policies' replication or EC redundancy details, in the on-disk format of the policies.
     * Replicated files get the details' replication factor, EC files one copy of each stripe.
     * Sizes the details leave unset (all where no rule names them) are the system's defaults.
     */
    public static VOLUMECONFIGURATION.FileLayoutConfiguration.Builder createLayoutBuilder(
            POLICIESDATAMODEL.Policies policies, POLICIESDATAMODEL.FileRedundancyPolicy.Redundancy redundancy) {
        // The CRC method is fixed. The persistent format crosses enums by number, so both must
        // share numbers: forNumber gives null for a number FILEDATAMODEL lacks, and the protobuf
        // setter rejects null.
        FILEDATAMODEL.OnDiskFormat.Builder onDiskFormat = FILEDATAMODEL.OnDiskFormat.newBuilder()
                .setCrcMethod(FILEDATAMODEL.OnDiskFormat.CrcMethod.CRC_32_ISCSI)
                .setPersistentFormat(policies.getInternalOnDiskFormat().hasPersistentFormat()
                        ? FILEDATAMODEL.PersistentFormat.forNumber(
                                policies.getInternalOnDiskFormat().getPersistentFormat().getNumber())
                        : FILEDATAMODEL.PersistentFormat.V2_METADATA_HEADER_4K);
        VOLUMECONFIGURATION.FileLayoutConfiguration.Builder builder =
                VOLUMECONFIGURATION.FileLayoutConfiguration.newBuilder();
        if (redundancy == POLICIESDATAMODEL.FileRedundancyPolicy.Redundancy.EC) {
            POLICIESDATAMODEL.EcRedundancyDetailsPolicy ec = policies.getEcRedundancyDetails();
            // Fields the policy sets override the EC defaults and unset ones keep them: a policy
            // setting only the segment size keeps the default block and object sizes.
            POLICIESDATAMODEL.EcRedundancyDetailsPolicy.FileStructure structure = SystemConfig
                    .DEFAULT_EC_REDUNDANCY.getFileStructure().toBuilder().mergeFrom(ec.getFileStructure()).build();
            // The object size must fit in an int: the cast keeps only the low 32 bits.
            onDiskFormat.setBlockSizeBytes(structure.getBlockSizeBytes())
                    .setObjectSizeBytes((int) structure.getObjectSizeBytes())
                    .setExtensions(ec.getEcMetadataFormat()
                            == POLICIESDATAMODEL.EcRedundancyDetailsPolicy.EcMetadataFormat.EC_COMMIT_IDS
                            ? FILEDATAMODEL.OnDiskFormat.Extensions.EC_COMMIT_IDS
                            : FILEDATAMODEL.OnDiskFormat.Extensions.NONE);
            // The coding stripes give the redundancy, so one copy is kept.
            builder.setReplicationFactor(1)
                    .setSegmentSizeBytes(structure.getSegmentSizeBytes())
                    .setDistribution(FILEDATAMODEL.DistributionSchema.newBuilder()
                            .setDataStripeCount(ec.getDistributionSchema().getDataStripeCount())
                            .setCodeStripeCount(ec.getDistributionSchema().getCodingStripeCount())
                            .setCodingMethod(FILEDATAMODEL.DistributionSchema.CodingMethod.REED_SOLOMON));
        } else {
            POLICIESDATAMODEL.ReplicationRedundancyDetailsPolicy replication =
                    policies.getReplicationRedundancyDetails();
            // Same merge as for EC, over the system's replication file structure.
            POLICIESDATAMODEL.ReplicationRedundancyDetailsPolicy.FileStructure structure = SystemConfig.instance
                    .getFileStructure().toBuilder().mergeFrom(replication.getFileStructure()).build();
            onDiskFormat.setBlockSizeBytes(structure.getBlockSizeBytes())
                    .setObjectSizeBytes((int) structure.getObjectSizeBytes())
                    .setExtensions(FILEDATAMODEL.OnDiskFormat.Extensions.NONE);
            // No coding stripes: redundancy comes from the replication factor alone.
            builder.setReplicationFactor(replication.getReplicationFactor())
                    .setSegmentSizeBytes(structure.getSegmentSizeBytes())
                    .setDistribution(FILEDATAMODEL.DistributionSchema.newBuilder()
                            .setDataStripeCount(replication.getDistributionSchema().getDataStripeCount())
                            .setCodeStripeCount(0)
                            .setCodingMethod(FILEDATAMODEL.DistributionSchema.CodingMethod.NONE));
        }
        return builder.setOnDiskFormat(onDiskFormat);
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
            // Empty tag lists leave the tag fields unset rather than set to an empty list.
            if (tags.getRequiredTagCount() > 0) {
                builder.setRequiredDeviceTags(VOLUMECONFIGURATION.PlacementConfiguration.Tags.newBuilder()
                        .addAllTags(tags.getRequiredTagList()));
            }
            if (tags.getForbiddenTagCount() > 0) {
                builder.setForbiddenDeviceTags(VOLUMECONFIGURATION.PlacementConfiguration.Tags.newBuilder()
                        .addAllTags(tags.getForbiddenTagList()));
            }
            // Only an explicit value is copied, so an unset flag keeps the configuration's
            // default.
            if (tags.hasSoftenTagRequirements()) {
                builder.setSoftenTagRequirements(tags.getSoftenTagRequirements());
            }
        }
        // Read before the presence check: an unset policy gives the default type, which the check
        // then ignores.
        POLICIESDATAMODEL.FailureDomainPlacementPolicy.Type type =
                policies.getFileFailureDomainPlacement().getType();
        if (policies.hasFileFailureDomainPlacement()
                && type != POLICIESDATAMODEL.FailureDomainPlacementPolicy.Type.DISK) {
            // The numbers of MACHINE and up are those of FailureDomainType plus one.
            builder.setFailureDomainType(GLOBALCONFIGURATION.FailureDomainType.forNumber(type.getNumber() - 1));
        }
        // An unset special placement gives the default instance, so the presence check alone
        // decides.
        if (policies.getSpecialFilePlacement().hasPreferClientLocalDevices()) {
            builder.setPreferClientLocalDevice(
                    policies.getSpecialFilePlacement().getPreferClientLocalDevices());
        }
        return builder;
    }

    /**
     * The volume encryption profile of a file's encryption context: none without a context. The
     * context names no cipher, so an encrypted file has the system profile new encrypted layouts
     * get (AES-128, as SegmentLayoutConfig.createDefaultEncrypted).
     */
    public static POLICIESDATAMODEL.VolumeEncryptionPolicy.Profile toEncryptionProfile(
            FILEDATAMODEL.FileEncryptionContext encryptionContext) {
        return encryptionContext == null
                ? POLICIESDATAMODEL.VolumeEncryptionPolicy.Profile.NONE
                : POLICIESDATAMODEL.VolumeEncryptionPolicy.Profile.SYSTEM_AES_128;
    }
}
