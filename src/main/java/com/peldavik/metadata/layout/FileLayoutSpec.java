/*
 * Holds a checked set of layout settings for a file (on-disk format, distribution, replication
 * factor and segment size) along with a placement configuration, and can compare them with a
 * stored StorageLayout or convert them into one. Values arrive either from a volume's layout
 * configuration through the public constructor or directly through the package-private one. Both
 * constructors reject a non-positive replication factor and an on-disk format whose block or
 * object size is not positive.
 */
package com.peldavik.metadata.layout;

import com.google.common.base.Preconditions;
import com.peldavik.proto.FILEDATAMODEL.DistributionSchema;
import com.peldavik.proto.FILEDATAMODEL.OnDiskFormat;
import com.peldavik.proto.MRCDATAMODEL.StorageLayout;
import com.peldavik.proto.VOLUMECONFIGURATION.FileLayoutConfigurationOrBuilder;
import com.peldavik.proto.VOLUMECONFIGURATION.PlacementConfigurationOrBuilder;

/** File layout settings together with a placement configuration. */
public class FileLayoutSpec {
    private final OnDiskFormat onDiskFormat;
    private final DistributionSchema distribution;
    private final int replicationFactor;
    private final long segmentSizeBytes;
    private final PlacementConfigurationOrBuilder placementConfiguration;

    public FileLayoutSpec(FileLayoutConfigurationOrBuilder flc,
            PlacementConfigurationOrBuilder pc) {
        this(flc.getOnDiskFormat(), flc.getDistribution(),
                flc.getReplicationFactor(), flc.getSegmentSizeBytes(), pc);
        // This check runs only after the delegated constructor, so replication and format errors
        // are reported first; the package-private constructor accepts any segment size.
        Preconditions.checkArgument(flc.getSegmentSizeBytes() > 0,
                "missing segment size");
    }

    /**
     * Preconditions throws IllegalArgumentException with the given message; for example, a
     * replication factor of 0 fails with "missing replication factor" before any field is set.
     */
    FileLayoutSpec(OnDiskFormat onDiskFormat, DistributionSchema distribution,
            int replicationFactor, long segmentSizeBytes,
            PlacementConfigurationOrBuilder pc) {
        Preconditions.checkArgument(replicationFactor > 0,
                "missing replication factor");
        Preconditions.checkArgument(
                onDiskFormat.getBlockSizeBytes() > 0
                        && onDiskFormat.getObjectSizeBytes() > 0,
                "invalid on disk format: %s", onDiskFormat);

        this.onDiskFormat = onDiskFormat;
        this.distribution = distribution;
        this.replicationFactor = replicationFactor;
        this.segmentSizeBytes = segmentSizeBytes;
        this.placementConfiguration = pc;
    }

    public OnDiskFormat getOnDiskFormat() {
        return onDiskFormat;
    }

    public DistributionSchema getDistribution() {
        return distribution;
    }

    public int getReplicationFactor() {
        return replicationFactor;
    }

    public long getSegmentSizeBytes() {
        return segmentSizeBytes;
    }

    public PlacementConfigurationOrBuilder getPlacementConfiguration() {
        return placementConfiguration;
    }

    /**
     * True when the replication factor, the on-disk format or the distribution differs, the last
     * two judged by proto equality; segment size and placement configuration are not compared,
     * which matches what toStorageLayout stores.
     */
    public boolean differsFrom(StorageLayout layout) {
        return (layout.getReplicationFactor() != getReplicationFactor())
                || !layout.getOnDiskFormat().equals(getOnDiskFormat())
                || !layout.getDistribution().equals(getDistribution());
    }

    /**
     * The layout carries only format, distribution and replication factor, so
     * differsFrom(toStorageLayout()) is false for the same spec.
     */
    public StorageLayout toStorageLayout() {
        return StorageLayout.newBuilder().setOnDiskFormat(getOnDiskFormat())
                .setDistribution(getDistribution())
                .setReplicationFactor(getReplicationFactor()).build();
    }
}
