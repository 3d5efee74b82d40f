/*
 * Wraps a single Policies protobuf message and derives volume settings from it: the metadata
 * replication factor, placement and snapshot configuration built through ConfigurationFactory, the
 * failure-domain kind, and the tag, redundancy and retention sub-policies. Getters read straight
 * from the wrapped message. Its hash is computed once in the constructor, and equals and hashCode
 * rely on that cached value.
 */
package com.peldavik.registry.database.accounting;

import com.google.protobuf.ProtocolStringList;
import com.google.protobuf.TextFormat;
import com.peldavik.common.placement.failuredomain.FailureDomain;
import com.peldavik.common.policies.ConfigurationFactory;
import com.peldavik.proto.GLOBALCONFIGURATION.FailureDomainType;
import com.peldavik.proto.POLICIESDATAMODEL.EcRedundancyDetailsPolicy;
import com.peldavik.proto.POLICIESDATAMODEL.FailureDomainPlacementPolicy;
import com.peldavik.proto.POLICIESDATAMODEL.FileRedundancyPolicy.Redundancy;
import com.peldavik.proto.POLICIESDATAMODEL.FileRetentionPolicy;
import com.peldavik.proto.POLICIESDATAMODEL.Policies;
import com.peldavik.proto.POLICIESDATAMODEL.ReplicationRedundancyDetailsPolicy;
import com.peldavik.proto.POLICIESDATAMODEL.TagBasedPlacementPolicy;
import com.peldavik.proto.VOLUMECONFIGURATION.PlacementConfiguration;
import com.peldavik.proto.VOLUMECONFIGURATION.VolumeMetadataConfiguration;
import com.peldavik.proto.VOLUMECONFIGURATION.VolumeSnapshotConfiguration;

/**
 * Immutable view onto policies that adds a few helper methods.
 */
public class PolicyView {

    private final Policies policies;
    private final int hash;

    /**
     * Caching the hash once works because protobuf messages are immutable, so the cached value
     * stays consistent with equals for the life of the view.
     */
    PolicyView(final Policies policies) {
        this.policies = policies;
        this.hash = policies.hashCode();
    }

    public int getReplicationFactor() {
        // With assertions enabled, a factor of zero or less fails here with the whole policy as
        // the message. Without assertions the value is returned unchecked.
        assert policies.getMetadataReplication().getReplicationFactor() > 0 : policies;
        return this.policies.getMetadataReplication().getReplicationFactor();
    }

    /**
     * Combines the replication factor and the placement configuration into one metadata
     * configuration message.
     */
    public VolumeMetadataConfiguration toMetadataConfiguration() {
        return VolumeMetadataConfiguration.newBuilder()
                .setReplicationFactor(getReplicationFactor())
                .setPlacementConfiguration(getPlacementConfiguration())
                .build();
    }

    public PlacementConfiguration getPlacementConfiguration() {
        // Builds a full configuration from the policies on every call and keeps only its placement
        // part.
        return ConfigurationFactory.newConfigurationBuilder(this.policies).build().getPlacementConfiguration();
    }

    public VolumeSnapshotConfiguration getSnapshotConfiguration() {
        return ConfigurationFactory.newSnapshotConfigurationBuilder(this.policies).build();
    }

    public FailureDomain getPlacementKind() {
        // Maps the protobuf enum onto FailureDomain by constant name. Enum.valueOf throws
        // IllegalArgumentException if FailureDomain has no constant with the same name.
        return FailureDomain.valueOf(getPlacementTypeProto().name());
    }

    public FailureDomainPlacementPolicy.Type getPlacementTypeProto() {
        return this.policies.getFileFailureDomainPlacement().getType();
    }

    /** @return null if disk failure domain is active */
    public FailureDomainType getFailureDomain() {
        final FailureDomainPlacementPolicy.Type type = getPlacementTypeProto();
        if (type == FailureDomainPlacementPolicy.Type.DISK) {
            return null;
        }
        // Maps by shifting the enum number down by one, so a placement type numbered 3 yields the
        // FailureDomainType numbered 2. Protobuf forNumber returns null when no constant has the
        // shifted number.
        return FailureDomainType.forNumber(type.getNumber() - 1);
    }

    public FileRetentionPolicy getFileRetention() {
        return this.policies.getFileRetention();
    }

    public boolean hasFileTagBasedPlacement() {
        return this.policies.hasFileTagBasedPlacement();
    }

    public TagBasedPlacementPolicy.AutomaticConstraints getAutomaticConstraints() {
        return this.policies.getFileTagBasedPlacement().getAutomaticConstraints();
    }

    public ProtocolStringList getRequiredTags() {
        return this.policies.getFileTagBasedPlacement().getRequiredTagList();
    }

    public ProtocolStringList getForbiddenTags() {
        return this.policies.getFileTagBasedPlacement().getForbiddenTagList();
    }

    public boolean hasFileRedundancy() {
        return this.policies.hasFileRedundancy();
    }

    public Redundancy getRedundancy() {
        return this.policies.getFileRedundancy().getRedundancy();
    }

    public ReplicationRedundancyDetailsPolicy getReplicationRedundancyDetails() {
        return this.policies.getReplicationRedundancyDetails();
    }

    public boolean hasEcRedundancyDetails() {
        return this.policies.hasEcRedundancyDetails();
    }

    public EcRedundancyDetailsPolicy getEcRedundancyDetails() {
        return this.policies.getEcRedundancyDetails();
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj instanceof PolicyView) {
            PolicyView that = (PolicyView) obj;
            // Compares the cached hashes first, so views whose hashes differ are rejected without
            // a full message comparison. Equal messages share a hash, so this shortcut never
            // rejects a real match.
            return this.hash == that.hash && this.policies.equals(that.policies);
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        return this.hash;
    }

    @Override
    public String toString() {
        // Renders the policies as single-line protobuf text.
        return TextFormat.shortDebugString(this.policies);
    }
}
