/*
 * Checks and holds a file's layout and placement builders, the policies passed to PolicyHolder,
 * and a segment creation type. The two public constructors choose UNIFORM (no parameters) or MIXED
 * (parameters for later segments). Both delegate to the private constructor, which checks the
 * file's own layout before anything else. The builders are stored by reference. getFileLayout,
 * newConfiguration and getStorageLayout therefore read the builders' current state at each call.
 * getEffectiveConfiguration picks the layout to use from the creation type through
 * FileLayoutFactory.
 */
package com.peldavik.metadata.layout;

import com.peldavik.proto.FILEDATAMODEL;
import com.peldavik.proto.MRCDATAMODEL;
import com.peldavik.proto.POLICIESDATAMODEL;
import com.peldavik.proto.VOLUMECONFIGURATION;
import com.google.common.base.Preconditions;
import com.peldavik.proto.FILEDATAMODEL.DistributionSchema;
import com.peldavik.proto.FILEDATAMODEL.OnDiskFormat;
import com.peldavik.proto.FILEDATAMODEL.PersistentFormat;
import com.peldavik.proto.MRCDATAMODEL.FileMetadata.SegmentCreationParameters;
import com.peldavik.proto.MRCDATAMODEL.FileMetadata.SegmentCreationType;
import com.peldavik.proto.POLICIESDATAMODEL.Policies;
import com.peldavik.proto.POLICIESDATAMODEL.TimestampUpdatePolicy;
import com.peldavik.proto.POLICIESDATAMODEL.VolumeEncryptionPolicy;
import com.peldavik.proto.POLICIESDATAMODEL.VolumeEncryptionPolicy.Profile;
import com.peldavik.proto.VOLUMECONFIGURATION.FileLayoutConfiguration;
import com.peldavik.proto.VOLUMECONFIGURATION.PlacementConfiguration;

/**
 * Contains the file layout configuration, the placement configuration and a
 * {@link MRCDATAMODEL.FileMetadata.SegmentCreationParameters} structure that indicates the
 * parameters for creating new segments in case there is a mix of segments with different layouts.
 */
public class SegmentLayoutConfig extends PolicyHolder {

  /**
   * Largest block size supported by V3_METADATA_HEADER_4K_BLOCK_LENGTH.
   */
  private static final int MAX_V3_BLOCK_SIZE = 64 * (1 << 10);

  /**
   * Kept as mutable builders, not built messages, so FileLayoutSpec instances from
   * newConfiguration and this config see the same state.
   */
  private final VOLUMECONFIGURATION.FileLayoutConfiguration.Builder fileLayoutBuilder;
  private final VOLUMECONFIGURATION.PlacementConfiguration.Builder placementBuilder;

  /**
   * Set only to UNIFORM or MIXED by the public constructors; segmentCreationParameters is null
   * exactly when this is UNIFORM.
   */
  private final MRCDATAMODEL.FileMetadata.SegmentCreationType segmentCreationType;
  private final MRCDATAMODEL.FileMetadata.SegmentCreationParameters segmentCreationParameters;

  /**
   * Builds a UNIFORM config: every segment uses fileLayout, and there are no segment creation
   * parameters.
   */
  public SegmentLayoutConfig(POLICIESDATAMODEL.Policies policies,
      VOLUMECONFIGURATION.FileLayoutConfiguration.Builder fileLayout,
      VOLUMECONFIGURATION.PlacementConfiguration.Builder placement) {
    this(policies, fileLayout, placement, MRCDATAMODEL.FileMetadata.SegmentCreationType.UNIFORM,
        null);
  }

  public SegmentLayoutConfig(POLICIESDATAMODEL.Policies policies,
      VOLUMECONFIGURATION.FileLayoutConfiguration.Builder fileLayout,
      VOLUMECONFIGURATION.PlacementConfiguration.Builder placement,
      MRCDATAMODEL.FileMetadata.SegmentCreationParameters segmentCreationParameters) {
    // The delegated constructor runs first, so the file's own layout is checked before these MIXED
    // checks; a null segmentCreationParameters throws NullPointerException at the first check
    // below.
    this(policies, fileLayout, placement, MRCDATAMODEL.FileMetadata.SegmentCreationType.MIXED,
        segmentCreationParameters);

    // Unset protobuf scalars read as 0, so a missing subsequent segment size fails the > 0 test
    // just like an explicit zero.
    Preconditions.checkArgument(
        segmentCreationParameters.getSubsequentSegmentSizeBytes() > 0
            && segmentCreationParameters.hasSubsequentSegmentLayout(),
        "Invalid mixed layout segment creation parameters: %s", segmentCreationParameters);
    // The subsequent layout needs the same required fields as the file's own layout (replication,
    // distribution, on-disk format), since getEffectiveConfiguration builds a uniform layout from
    // it.
    Preconditions.checkArgument(
        segmentCreationParameters.getSubsequentSegmentLayout().getReplicationFactor() > 0
            && segmentCreationParameters.getSubsequentSegmentLayout().hasDistribution()
            && segmentCreationParameters.getSubsequentSegmentLayout().hasOnDiskFormat(),
        "Incomplete subsequent segment layout: %s", segmentCreationParameters);
    Preconditions.checkArgument(segmentCreationParameters.getSubsequentSegmentLayout()
            .getOnDiskFormat().getBlockSizeBytes() > 0,
        "invalid %s", segmentCreationParameters);
    Preconditions.checkArgument(segmentCreationParameters.getSubsequentSegmentLayout()
            .getOnDiskFormat().getObjectSizeBytes() > 0,
        "invalid %s", segmentCreationParameters);
  }

  /**
   * Holds the checks shared by both creation types; each failed check throws
   * IllegalArgumentException before any field is assigned.
   */
  private SegmentLayoutConfig(POLICIESDATAMODEL.Policies policies,
      VOLUMECONFIGURATION.FileLayoutConfiguration.Builder fileLayout,
      VOLUMECONFIGURATION.PlacementConfiguration.Builder placement,
      MRCDATAMODEL.FileMetadata.SegmentCreationType segmentCreationType,
      MRCDATAMODEL.FileMetadata.SegmentCreationParameters segmentCreationParameters) {
    super(policies);

    // Segment size, replication factor, and block and object sizes must be positive; absent values
    // read as 0 and are rejected.
    Preconditions.checkArgument(fileLayout.getSegmentSizeBytes() > 0, "invalid %s", fileLayout);
    Preconditions.checkArgument(fileLayout.getReplicationFactor() > 0, "invalid %s", fileLayout);
    Preconditions.checkArgument(fileLayout.getOnDiskFormatOrBuilder().getBlockSizeBytes() > 0,
        "invalid %s", fileLayout);
    Preconditions.checkArgument(fileLayout.getOnDiskFormatOrBuilder().getObjectSizeBytes() > 0,
        "invalid %s", fileLayout);
    Preconditions.checkArgument(fileLayout.hasDistribution(), "invalid %s", fileLayout);
    Preconditions.checkArgument(fileLayout.getReplicationFactor() > 0,
        "Computed config with missing replication factor for file %s in volume %s: %s",
        fileLayout);

    final int blockSizeBytes = fileLayout.getOnDiskFormat().getBlockSizeBytes();
    final FILEDATAMODEL.PersistentFormat persistentFormat =
        fileLayout.getOnDiskFormat().getPersistentFormat();
    // V3 allows blocks of at most 64 * 1024 = 65536 bytes: a 4096-byte block passes, a 131072-byte
    // block throws. Other formats have no limit here.
    Preconditions.checkArgument(persistentFormat
            != FILEDATAMODEL.PersistentFormat.V3_METADATA_HEADER_4K_BLOCK_LENGTH
            || blockSizeBytes <= MAX_V3_BLOCK_SIZE,
        "%s is not supported for block size %d",
        FILEDATAMODEL.PersistentFormat.V3_METADATA_HEADER_4K_BLOCK_LENGTH,
        blockSizeBytes);

    // Passes when there is no encryption policy, the profile is NONE, or the format is V3. For
    // example, SYSTEM_AES_128 with a non-V3 format throws.
    Preconditions.checkArgument(!policies.hasVolumeEncryption()
            || policies.getVolumeEncryption().getProfile() ==
            POLICIESDATAMODEL.VolumeEncryptionPolicy.Profile.NONE
            || persistentFormat ==
            FILEDATAMODEL.PersistentFormat.V3_METADATA_HEADER_4K_BLOCK_LENGTH,
        "invalid persistent format %s for encrpyted file %d in volume %s: %s", persistentFormat,
        fileLayout);

    // Stored without copying, so later changes made through these builders also change what this
    // config reports.
    this.fileLayoutBuilder = fileLayout;
    this.placementBuilder = placement;

    this.segmentCreationType = segmentCreationType;
    this.segmentCreationParameters = segmentCreationParameters;
  }

  /**
   * build() produces a new immutable message from the builder's current contents on each call.
   */
  public VOLUMECONFIGURATION.FileLayoutConfiguration getFileLayout() {
    return fileLayoutBuilder.build();
  }

  /**
   * Hands the live builders to FileLayoutSpec, so the new layout and this config share the same
   * builders.
   */
  public FileLayoutSpec newConfiguration() {
    return new FileLayoutSpec(fileLayoutBuilder, placementBuilder);
  }

  /**
   * The storage layout of the file's own (first) segments, as recorded on the inode.
   */
  public MRCDATAMODEL.StorageLayout getStorageLayout() {
    // Always built from the file's own builders, even for MIXED files, whose later segments use
    // the subsequent layout instead.
    return newConfiguration().toStorageLayout();
  }

  public MRCDATAMODEL.FileMetadata.SegmentCreationType getSegmentCreationType() {
    return segmentCreationType;
  }

  public MRCDATAMODEL.FileMetadata.SegmentCreationParameters getSegmentCreationParameters() {
    // The assert only runs with assertions enabled; otherwise a UNIFORM config returns null here.
    assert segmentCreationParameters != null : "Invalid segment creation type "
        + segmentCreationType;
    return segmentCreationParameters;
  }

  /**
   * For UNIFORM files this is the file's own layout, for MIXED files the layout of subsequent
   * segments.
   *
   * @return the effective layout, or null for any other segment creation type.
   */
  public FileLayoutSpec getEffectiveConfiguration() {
    // The constructors never set UNKNOWN, so the default branch is not reached from the shown
    // constructors.
    assert segmentCreationType != MRCDATAMODEL.FileMetadata.SegmentCreationType.UNKNOWN
            : "getEffectiveConfigurationForRecode emitted unexpected result: " + this;
    switch (segmentCreationType) {
      case UNIFORM:
        // UNIFORM builds the layout straight from the shared builders.
        return FileLayoutFactory.createLayoutFromConfiguration(fileLayoutBuilder, placementBuilder);
      case MIXED:
        // MIXED combines the subsequent segment layout and size with this config's placement
        // builder.
        return FileLayoutFactory.createUniformLayout(
            segmentCreationParameters.getSubsequentSegmentLayout(),
            segmentCreationParameters.getSubsequentSegmentSizeBytes(), placementBuilder);
      default:
        break;
    }
    return null;
  }

  /**
   * Builds a plain default: 30-second atime update intervals for files and directories, no volume
   * encryption, and replication factor 1. It also uses 4096-byte blocks and 8 * 2^20 =
   * 8388608-byte objects. The persistent format is left unset, which the encryption check allows
   * because there is no encryption policy.
   */
  public static SegmentLayoutConfig createDefault() {
    // The segment size uses a long literal because 10 * (1 << 30) in int arithmetic would
    // overflow. 10L * 2^30 gives 10737418240 bytes.
    return new SegmentLayoutConfig(
        POLICIESDATAMODEL.Policies.newBuilder()
            .setTimestampUpdatePolicy(
                POLICIESDATAMODEL.TimestampUpdatePolicy.newBuilder()
                    .setUpdateDirectoryAtimeAfterSeconds(30)
                    .setUpdateFileAtimeAfterSeconds(30)
            ).build(),
        VOLUMECONFIGURATION.FileLayoutConfiguration.newBuilder()
            .setSegmentSizeBytes(10l * (1 << 30))     // 10 GB
            .setReplicationFactor(1)
            .setDistribution(FILEDATAMODEL.DistributionSchema.getDefaultInstance())
            .setOnDiskFormat(
                FILEDATAMODEL.OnDiskFormat.newBuilder()
                    .setBlockSizeBytes(4 * 1024)
                    .setObjectSizeBytes(8 * (1 << 20))),
        VOLUMECONFIGURATION.PlacementConfiguration.getDefaultInstance().toBuilder());
  }

  /**
   * Same layout as createDefault, but with the SYSTEM_AES_128 profile. The V3 format must be set,
   * or the encryption check in the private constructor throws. A 4096-byte block is within the
   * 65536-byte V3 limit.
   */
  public static SegmentLayoutConfig createDefaultEncrypted() {
    return new SegmentLayoutConfig(
        POLICIESDATAMODEL.Policies.newBuilder()
            .setTimestampUpdatePolicy(
                POLICIESDATAMODEL.TimestampUpdatePolicy.newBuilder()
                    .setUpdateDirectoryAtimeAfterSeconds(30)
                    .setUpdateFileAtimeAfterSeconds(30))
            .setVolumeEncryption(
                POLICIESDATAMODEL.VolumeEncryptionPolicy.newBuilder()
                    .setProfile(POLICIESDATAMODEL.VolumeEncryptionPolicy.Profile.SYSTEM_AES_128)
            ).build(),
        VOLUMECONFIGURATION.FileLayoutConfiguration.newBuilder()
            .setSegmentSizeBytes(10l * (1 << 30))     // 10 GB
            .setReplicationFactor(1)
            .setDistribution(FILEDATAMODEL.DistributionSchema.getDefaultInstance())
            .setOnDiskFormat(
                FILEDATAMODEL.OnDiskFormat.newBuilder()
                    .setPersistentFormat(
                        FILEDATAMODEL.PersistentFormat.V3_METADATA_HEADER_4K_BLOCK_LENGTH)
                    .setBlockSizeBytes(4 * 1024)
                    .setObjectSizeBytes(8 * (1 << 20))),
        VOLUMECONFIGURATION.PlacementConfiguration.getDefaultInstance().toBuilder());
  }
}
