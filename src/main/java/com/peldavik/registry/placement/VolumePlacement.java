/*
 * Holds one volume's placement requirements and its current replica set: replication factor,
 * replica device ids, primary device, required and forbidden tags, failure domain type, metadata
 * size, high-load flag and replica-set version. Four factories build it from explicit values, a
 * metadata configuration, a volume record, or a registered-volume message with a policy view, and
 * three of them derive the primary from a fallback chain. After construction only the primary id
 * and replica-set version can be set, and majority and under-replication checks compare the
 * replica count with the replication factor.
 */
package com.peldavik.registry.placement;

import com.peldavik.proto.DIRVOLUMES;
import com.peldavik.proto.GLOBALCONFIGURATION;
import com.peldavik.proto.VOLUMECONFIGURATION;
import com.google.common.collect.Lists;
import com.peldavik.proto.DIRVOLUMES.RegisteredVolume;
import com.peldavik.proto.GLOBALCONFIGURATION.FailureDomainType;
import com.peldavik.proto.VOLUMECONFIGURATION.PlacementConfiguration;
import com.peldavik.proto.VOLUMECONFIGURATION.VolumeMetadataConfiguration;
import com.peldavik.registry.database.accounting.PolicyView;
import com.peldavik.systemstate.AbstractVolume;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class VolumePlacement {
    private final String volumeUuid;
    private final String volumeName;
    private final int replicationFactor;
    /**
     * Held in a list of its own, but getReplicaDeviceIds returns that list itself, so changes made
     * through the getter alter this placement.
     */
    private final List replicaDeviceIds;
    private final List requiredDeviceTags;
    private final List forbiddenDeviceTags;
    private final GLOBALCONFIGURATION.FailureDomainType failureDomainType;
    private final long metadataSizeBytes;
    private final boolean highLoadVolume;
    /**
     * Mutable and part of equals, so a placement and its copy stop being equal once either version
     * is set.
     */
    private long replicaSetVersion;
    /**
     * Set to -1 by the factories when no primary can be derived; -1 does not appear in the replica
     * list.
     */
    private long primaryReplicaDeviceId;

    private VolumePlacement(String volumeUuid, String volumeName,
                            int replicationFactor, List replicaDeviceIds,
                            long primaryReplicaDeviceId,
                            List requiredDeviceTags,
                            List forbiddenDeviceTags,
                            GLOBALCONFIGURATION.FailureDomainType failureDomainType,
                            long metadataSizeBytes, boolean highLoadVolume,
                            long replicaSetVersion) {
        this.volumeUuid = volumeUuid;
        this.volumeName = volumeName;
        this.replicationFactor = replicationFactor;
        // Copies the replica ids into a new Guava ArrayList so later changes to the caller's list
        // do not reach this placement; the tag lists are stored as given.
        this.replicaDeviceIds = Lists.newArrayList(replicaDeviceIds);
        this.primaryReplicaDeviceId = primaryReplicaDeviceId;
        this.requiredDeviceTags = requiredDeviceTags;
        this.forbiddenDeviceTags = forbiddenDeviceTags;
        this.failureDomainType = failureDomainType;
        this.metadataSizeBytes = metadataSizeBytes;
        this.highLoadVolume = highLoadVolume;
        this.replicaSetVersion = replicaSetVersion;
    }

    /**
     * Builds a placement from explicit values with the replica-set version starting at 0.
     */
    public static VolumePlacement create(
            String volumeUuid, String volumeName, int replicationFactor,
            List replicaDeviceIds,
            long primaryReplicaDeviceId,
            List requiredDeviceTags,
            List forbiddenDeviceTags,
            GLOBALCONFIGURATION.FailureDomainType failureDomainType,
            long metadataSizeBytes, boolean highLoadVolume) {

        return new VolumePlacement(volumeUuid, volumeName, replicationFactor,
                                   replicaDeviceIds,
                                   primaryReplicaDeviceId,
                                   requiredDeviceTags,
                                   forbiddenDeviceTags, failureDomainType,
                                   metadataSizeBytes, highLoadVolume,
                                   0);
    }

    /**
     * Creates a {@link VolumePlacement} from a volume metadata configuration.
     */
    public static VolumePlacement fromMetadataConfiguration(
            VOLUMECONFIGURATION.VolumeMetadataConfiguration metaConfig,
            String volumeUuid, String volumeName,
            List replicaDeviceIds) {

        // Metadata size, high-load flag and version are left at 0, false and 0; the first replica
        // becomes primary, so the list must hold Long values for the cast to succeed.
        return new VolumePlacement(volumeUuid, volumeName,
            metaConfig.getReplicationFactor(), replicaDeviceIds,
            // Take the first replica in the list as primary.
            replicaDeviceIds.isEmpty() ? -1 : ((Long) replicaDeviceIds.get(0)).longValue(),
            metaConfig.getPlacementConfiguration().getRequiredDeviceTags()
                .getTagsList(),
            metaConfig.getPlacementConfiguration().getForbiddenDeviceTags()
                .getTagsList(),
            metaConfig.getPlacementConfiguration().getFailureDomainType(),
            0L,
            false, 0);
    }

    /**
     * Primary fallback chain: the recorded primary if above 0, else the preferred primary if one
     * is set, else the first replica, else -1; e.g. primary 0, no preferred, replicas [7, 9] gives
     * 7.
     */
    public static VolumePlacement fromVolumeRecord(AbstractVolume volume,
        long metadataSizeBytes) {

        VOLUMECONFIGURATION.VolumeMetadataConfiguration metaConfig =
            volume.getMetadataConfiguration();
        boolean isHighLoadVolume = volume.isHighLoadVolume();

        String volumeUuid = volume.getUuid();
        long primaryDeviceId = volume.getPrimaryDeviceId();
        // Copies the record's ids into a list so the record's collection is not shared; the
        // constructor copies them again.
        List replicaDeviceIds = new ArrayList<>(volume.getReplicaDeviceIds());

        return new VolumePlacement(volumeUuid, volume.getName(),
            metaConfig.getReplicationFactor(), replicaDeviceIds,
            primaryDeviceId > 0L ? primaryDeviceId :
                volume.hasPreferredPrimaryReplica() ?
                    volume.getPreferredPrimaryReplicaDeviceId() :
                    replicaDeviceIds.isEmpty() ? -1 : ((Long) replicaDeviceIds.get(0)).longValue(),
            metaConfig.getPlacementConfiguration().getRequiredDeviceTags()
                .getTagsList(),
            metaConfig.getPlacementConfiguration().getForbiddenDeviceTags()
                .getTagsList(),
            metaConfig.getPlacementConfiguration().getFailureDomainType(),
            metadataSizeBytes, isHighLoadVolume,
            volume.getReplicaSetVersion());
    }

    /**
     * Replication factor and placement rules come from the policy view rather than the volume
     * message. The primary is the dynamic primary if above 0, else the preferred primary if above
     * 0, else the first replica, else -1. Metadata size is checkpoint plus log size, e.g. 800 and
     * 200 bytes give 1000.
     */
    public static VolumePlacement fromRegisteredVolume(DIRVOLUMES.RegisteredVolume volume,
            PolicyView policyView) {
        String volumeUuid = volume.getUuid();
        VOLUMECONFIGURATION.PlacementConfiguration placementConfiguration = policyView
                .getPlacementConfiguration();
        return new VolumePlacement(volumeUuid, volume.getName(), policyView.getReplicationFactor(),
                volume.getReplicaDeviceIdsList(),
                volume.getDynamicInfo().getPrimaryDeviceId() > 0 ? volume.getDynamicInfo().getPrimaryDeviceId()
                        : volume.getPreferredPrimaryReplicaId() > 0 ?
                                volume.getPreferredPrimaryReplicaId() :
                                volume.getReplicaDeviceIdsList().isEmpty() ?
                                        -1 : volume.getReplicaDeviceIds(0),
                placementConfiguration.getRequiredDeviceTags().getTagsList(),
                placementConfiguration.getForbiddenDeviceTags().getTagsList(),
                placementConfiguration.getFailureDomainType(),
                volume.getDynamicInfo().getTotalDatabaseCheckpointSize()
                        + volume.getDynamicInfo().getTotalDatabaseLogSize(),
                volume.getHighLoadVolume(), volume.getReplicaSetVersion());
    }

    /**
     * Produces an equal placement with its own replica list copy; the tag lists are shared with
     * the original.
     */
    public static VolumePlacement copyOf(VolumePlacement other) {
        return new VolumePlacement(other.getVolumeUuid(), other.getVolumeName(),
                other.getReplicationFactor(), other.getReplicaDeviceIds(),
                other.getPrimaryReplicaDeviceId(), other.getRequiredDeviceTags(),
                other.getForbiddenDeviceTags(), other.getFailureDomainType(),
                other.getMetadataSizeBytes(), other.isHighLoadVolume(),
                other.getReplicaSetVersion());
    }

    public String getVolumeUuid() {
        return volumeUuid;
    }

    public String getVolumeName() {
        return volumeName;
    }

    public int getReplicationFactor() {
        return replicationFactor;
    }

    public List<Long> getReplicaDeviceIds() {
        return replicaDeviceIds;
    }

    /**
     * Looks up each replica id in the given map, keeping replica-list order and producing one
     * entry per id.
     */
    public Collection mapReplicaDevices(Map devices) {
        return (Collection) replicaDeviceIds.stream().map(devices::get)
                .collect(Collectors.toList());
    }

    /**
     * Accepts any id; the value is not checked against the replica list.
     */
    public void setPrimaryReplicaDeviceId(long primaryDeviceId) {
        this.primaryReplicaDeviceId = primaryDeviceId;
    }

    public long getPrimaryReplicaDeviceId() {
        return this.primaryReplicaDeviceId;
    }

    public List getRequiredDeviceTags() {
        return requiredDeviceTags;
    }

    public List getForbiddenDeviceTags() {
        return forbiddenDeviceTags;
    }

    public GLOBALCONFIGURATION.FailureDomainType getFailureDomainType() {
        return failureDomainType;
    }

    public long getMetadataSizeBytes() {
        return metadataSizeBytes;
    }

    public boolean isHighLoadVolume() {
        return highLoadVolume;
    }

    public long getReplicaSetVersion() {
        return replicaSetVersion;
    }

    public void setReplicaSetVersion(long replicaSetVersion) {
        this.replicaSetVersion = replicaSetVersion;
    }

    /**
     * Strict majority of the replication factor: 3 gives ceil(2.0) = 2, 4 gives ceil(2.5) = 3, 1
     * gives 1.
     */
    public int getMajorityCount() {
        return (int) Math.ceil((getReplicationFactor() + 1.0) / 2.0);
    }

    /**
     * E.g. replication factor 3 with one replica id: 1 < 2, so below majority.
     */
    public boolean isBelowMajority() {
        return getReplicaDeviceIds().size() < getMajorityCount();
    }

    /**
     * E.g. two replica ids with replication factor 3 counts as under-replicated; a list longer
     * than the factor does not.
     */
    public boolean isUnderReplicated() {
        return (getReplicaDeviceIds().size() < getReplicationFactor());
    }

    /**
     * Compares every field, including the mutable primary id and replica-set version, and replica
     * id lists must match in order.
     */
    @Override
    public boolean equals(Object other) {
        if (!(other instanceof VolumePlacement)) {
            return false;
        }
        VolumePlacement otherPlacement = (VolumePlacement) other;
        return (this.volumeUuid.equals(otherPlacement.volumeUuid) &&
                this.volumeName.equals(otherPlacement.volumeName) &&
                this.replicationFactor == otherPlacement.replicationFactor &&
                this.replicaDeviceIds.equals(otherPlacement.replicaDeviceIds) &&
                this.primaryReplicaDeviceId ==
                    otherPlacement.primaryReplicaDeviceId &&
                this.replicaSetVersion ==
                    otherPlacement.replicaSetVersion &&
                this.requiredDeviceTags.equals(
                    otherPlacement.requiredDeviceTags) &&
                this.forbiddenDeviceTags.equals(
                    otherPlacement.forbiddenDeviceTags) &&
                this.failureDomainType == otherPlacement.failureDomainType &&
                this.metadataSizeBytes == otherPlacement.metadataSizeBytes &&
                this.highLoadVolume == otherPlacement.highLoadVolume);

    }

    @Override
    public String toString() {
        // Produces a single line such as the UUID, the quoted name, then each field as name and
        // value, with the version in parentheses after the primary id.
        StringBuilder sb = new StringBuilder();
        sb.append(volumeUuid);
        sb.append(" ");
        sb.append('"');
        sb.append(volumeName);
        sb.append('"');
        sb.append(" : ");
        sb.append("replicationFactor: ");
        sb.append(replicationFactor);
        sb.append(", ");
        sb.append("replicaDeviceIds: ");
        sb.append(Arrays.toString(replicaDeviceIds.toArray()));
        sb.append(", ");
        sb.append("primaryReplicaDeviceId: ");
        sb.append(primaryReplicaDeviceId);
        sb.append(" (version ");
        sb.append(replicaSetVersion);
        sb.append("), ");
        sb.append("requiredDeviceTags: ");
        sb.append(Arrays.toString(requiredDeviceTags.toArray()));
        sb.append(", ");
        sb.append("forbiddenDeviceTags: ");
        sb.append(Arrays.toString(forbiddenDeviceTags.toArray()));
        sb.append(", ");
        sb.append("failureDomainType: ");
        sb.append(failureDomainType);
        sb.append(", ");
        sb.append("metadataSizeBytes: ");
        sb.append(metadataSizeBytes);
        sb.append(", isHighLoadVolume: ");
        sb.append(highLoadVolume);
        return sb.toString();
    }
}
