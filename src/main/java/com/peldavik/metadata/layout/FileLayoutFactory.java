/*
 * Derives storage layouts and placement settings for inodes from the policies that apply to them.
 * Each entry point first resolves a Policies message through the volume's policy context. The
 * policy entry is whole-file, full-file or block scoped, depending on which of replica group and
 * segment offset are given. The result is then turned into a SegmentLayoutConfig, a PolicyHolder,
 * a FileLayoutSpec or creation parameters, from the redundancy, recode or encryption settings. For
 * later segments, updateSegmentCreationParameters calls setters on the inode for its segment
 * creation type, and createSegmentLayout reads that type back right after the call.
 */
package com.peldavik.metadata.layout;

import com.peldavik.proto.FILEDATAMODEL;
import com.peldavik.proto.MRCDATAMODEL;
import com.peldavik.proto.POLICIESDATAMODEL;
import com.peldavik.proto.RPC;
import com.peldavik.proto.VOLUMECONFIGURATION;
import com.google.common.base.Preconditions;
import com.google.protobuf.ByteString;
import com.peldavik.common.policies.ConfigurationFactory;
import com.peldavik.common.policies.PolicyScope;
import com.peldavik.common.policies.SystemConfig;
import com.peldavik.constants.IntegerConstant;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.metadata.FileType;
import com.peldavik.metadata.InodeMetadata;
import com.peldavik.metadata.policy.LayoutOverride;
import com.peldavik.metadata.policy.PolicyContext;
import com.peldavik.metadata.policy.PolicyFileEntry;
import com.peldavik.metadata.policy.XAttrCollector;
import com.peldavik.metadata.volume.VolumeBackend;
import com.peldavik.proto.FILEDATAMODEL.DistributionSchema;
import com.peldavik.proto.FILEDATAMODEL.DistributionSchema.CodingMethod;
import com.peldavik.proto.FILEDATAMODEL.FileEncryptionContext;
import com.peldavik.proto.FILEDATAMODEL.OnDiskFormat;
import com.peldavik.proto.FILEDATAMODEL.OnDiskFormat.CrcMethod;
import com.peldavik.proto.FILEDATAMODEL.OnDiskFormat.Extensions;
import com.peldavik.proto.FILEDATAMODEL.PersistentFormat;
import com.peldavik.proto.MRCDATAMODEL.FileMetadata.SegmentCreationParameters;
import com.peldavik.proto.MRCDATAMODEL.FileMetadata.SegmentCreationType;
import com.peldavik.proto.MRCDATAMODEL.Segment;
import com.peldavik.proto.MRCDATAMODEL.SegmentOrBuilder;
import com.peldavik.proto.MRCDATAMODEL.StorageLayout;
import com.peldavik.proto.POLICIESDATAMODEL.FileRedundancyPolicy.Redundancy;
import com.peldavik.proto.POLICIESDATAMODEL.Policies;
import com.peldavik.proto.POLICIESDATAMODEL.TimestampUpdatePolicy;
import com.peldavik.proto.POLICIESDATAMODEL.VolumeEncryptionPolicy;
import com.peldavik.proto.RPC.ErrorType;
import com.peldavik.proto.VOLUMECONFIGURATION.FileLayoutConfiguration;
import com.peldavik.proto.VOLUMECONFIGURATION.FileLayoutConfigurationOrBuilder;

public class FileLayoutFactory {
    /**
     * Fallback replication factor for layouts without coding that store no positive factor; the
     * built-in default is 3, under the named configuration key.
     */
    static final IntegerConstant DEFAULT_REPLICATION_FACTOR_NONE =
            new IntegerConstant("metadata.filePlacement.distributionSchemaNone.defaultReplicationFactor", 3);
    /**
     * Fallback replication factor for Reed-Solomon layouts that store no positive factor; the
     * built-in default is 1.
     */
    static final IntegerConstant DEFAULT_REPLICATION_FACTOR_EC =
            new IntegerConstant("metadata.filePlacement.distributionSchemaEc.defaultReplicationFactor", 1);

    /**
     * Resolves policies in one of three ways. With an override and a client-scoped context, the
     * computed entry is stored in the override and the labels resolve against it. With a
     * file-scoped context, they resolve against the entry directly. Otherwise the file policy's
     * value is returned without looking at the inode. An override given to a context that is not
     * client-scoped is therefore not consulted.
     */
    private POLICIESDATAMODEL.Policies resolvePolicies(VolumeBackend volume, InodeMetadata file, ByteString replicaGroupId, Long segmentStartOffset, LayoutOverride layoutOverride) {
        PolicyContext ctx = volume.getPolicyEngine();
        if (layoutOverride != null && ctx.isClientScoped()) {
            layoutOverride.setEntry(resolveLayoutContext(volume, file, replicaGroupId, segmentStartOffset, ctx.getVolume()));
            return (POLICIESDATAMODEL.Policies) ctx.getLabels().resolve(ctx.getFilePolicy(), layoutOverride);
        } else if (ctx.isFileScoped()) {
            PolicyFileEntry fpe = resolveLayoutContext(volume, file, replicaGroupId, segmentStartOffset, ctx.getVolume());
            return (POLICIESDATAMODEL.Policies) ctx.getLabels().resolve(ctx.getFilePolicy(), fpe);
        } else {
            return (POLICIESDATAMODEL.Policies) ctx.getFilePolicy().getValue();
        }
    }

    /**
     * Picks the entry granularity. No offset gives a whole-file entry, an offset alone gives a
     * full-file entry at that offset, and an offset plus a replica group gives a block entry. The
     * assert rules out a replica group without an offset, which would otherwise fall into the
     * whole-file case.
     */
    private static PolicyFileEntry resolveLayoutContext(VolumeBackend volume, InodeMetadata inode, ByteString replicaGroupId, Long segmentStartOffset, PolicyScope scope) {
        assert replicaGroupId == null || segmentStartOffset != null;
        return segmentStartOffset == null
                ? PolicyFileEntry.ofFile(scope, inode, new XAttrCollector(volume))
                : replicaGroupId == null
                ? PolicyFileEntry.ofFullFile(scope, inode, segmentStartOffset, new XAttrCollector(volume))
                : PolicyFileEntry.ofBlock(scope, inode, replicaGroupId, segmentStartOffset, new XAttrCollector(volume));
    }

    /**
     * The primitive offset is boxed and so is never null, so only full-file or block entries are
     * resolved here; the layout then follows the file redundancy policy.
     */
    public SegmentLayoutConfig createLayout(VolumeBackend volume, InodeMetadata file, ByteString replicaGroupId, long segmentStartOffset, LayoutOverride layoutOverride) {
        return createLayoutFromRedundancy(resolvePolicies(volume, file, replicaGroupId, segmentStartOffset, layoutOverride));
    }

    /**
     * Resolves full-file policies at the offset; the encryption context is used only when
     * encrypted is true, otherwise the layout follows the redundancy policy as in createLayout.
     */
    public SegmentLayoutConfig createEncryptedLayout(VolumeBackend volume, InodeMetadata file, long segmentStartOffset, LayoutOverride layoutOverride, boolean encrypted, FILEDATAMODEL.FileEncryptionContext encryptionContext) {
        POLICIESDATAMODEL.Policies policies = resolvePolicies(volume, file, null, segmentStartOffset, layoutOverride);
        if (encrypted) {
            return buildEncryptedLayout(policies, encryptionContext);
        }
        return createLayoutFromRedundancy(policies);
    }

    public PolicyHolder createPoliciesHandle(VolumeBackend volume, InodeMetadata metadata, LayoutOverride layoutOverride) {
        POLICIESDATAMODEL.Policies policies = resolvePolicies(volume, metadata, null, null, layoutOverride);
        return new PolicyHolder(policies);
    }

    public SegmentLayoutConfig createLayoutFromPolicy(VolumeBackend volume, InodeMetadata inode, LayoutOverride layoutOverride) {
        return createLayoutFromRedundancy(resolvePolicies(volume, inode, null, null, layoutOverride));
    }

    /**
     * Returns the layout the recode policy targets, or null for DO_NOT_RECODE; LayoutValidator
     * treats that null as nothing to compare against.
     */
    public SegmentLayoutConfig createRecodedLayout(VolumeBackend volume, InodeMetadata file) throws ErrorResponseException {
        POLICIESDATAMODEL.Policies policies = resolvePolicies(volume, file, null, null, null);
        final POLICIESDATAMODEL.FileRedundancyPolicy.Redundancy redundancyPolicy;
        switch (policies.getFileRecode().getTargetRedundancy()) {
            case DO_NOT_RECODE: return null;  // no update
            case EC: redundancyPolicy = POLICIESDATAMODEL.FileRedundancyPolicy.Redundancy.EC; break;
            case REPLICATION: redundancyPolicy = POLICIESDATAMODEL.FileRedundancyPolicy.Redundancy.REPLICATION; break;
            // Any target value not mapped above ends in an internal server error that carries the
            // recode policy.
            default:
                throw new ErrorResponseException(RPC.ErrorType.INTERNAL_SERVER_ERROR, "Invalid recode policy: %s", policies.getFileRecode());
        }
        // The target redundancy takes the place of the file redundancy policy's value; every other
        // setting still comes from the resolved policies.
        return buildLayout(policies, redundancyPolicy);
    }

    private static SegmentLayoutConfig createLayoutFromRedundancy(POLICIESDATAMODEL.Policies policies) {
        return buildLayout(policies, policies.getFileRedundancy().getRedundancy());
    }

    /**
     * Creation parameters are read before normalize runs, so they reflect the builder as
     * ConfigurationFactory produced it. The tag-based placement policy is copied and given the
     * layout's coding method. A new Policies message with those tags then feeds the placement
     * builder, leaving the passed policies as they were.
     */
    private static SegmentLayoutConfig buildLayout(POLICIESDATAMODEL.Policies policies, POLICIESDATAMODEL.FileRedundancyPolicy.Redundancy redundancyPolicy) {
        VOLUMECONFIGURATION.FileLayoutConfiguration.Builder layoutBuilder =
                ConfigurationFactory.createLayoutBuilder(policies, redundancyPolicy);
        MRCDATAMODEL.FileMetadata.SegmentCreationParameters params = LayoutSupport.parametersFor(layoutBuilder);
        LayoutSupport.normalize(layoutBuilder);
        POLICIESDATAMODEL.TagBasedPlacementPolicy.Builder tags = policies.getFileTagBasedPlacement().toBuilder();
        LayoutSupport.applyTagBasedCodingMethod(tags,
                layoutBuilder.getDistributionOrBuilder().getCodingMethod());
        VOLUMECONFIGURATION.PlacementConfiguration.Builder placementBuilder =
                ConfigurationFactory.createPlacementBuilder(policies.toBuilder().setFileTagBasedPlacement(tags).build());

        // A null from parametersFor selects the constructor without creation parameters.
        if (params == null) {
            return new SegmentLayoutConfig(policies, layoutBuilder, placementBuilder);
        } else {
            return new SegmentLayoutConfig(policies, layoutBuilder, placementBuilder, params);
        }
    }

    /**
     * Placement is derived from the default layout builder's coding method before
     * applyEncryptionProfile replaces that builder, so placement and returned layout come from
     * different builders.
     */
    private static SegmentLayoutConfig buildEncryptedLayout(POLICIESDATAMODEL.Policies policies,
            FILEDATAMODEL.FileEncryptionContext encryptionContext) {
        VOLUMECONFIGURATION.FileLayoutConfiguration.Builder layoutBuilder =
                ConfigurationFactory.createDefaultLayoutBuilder(policies);
        POLICIESDATAMODEL.TagBasedPlacementPolicy.Builder tags = policies.getFileTagBasedPlacement().toBuilder();
        LayoutSupport.applyTagBasedCodingMethod(tags,
                layoutBuilder.getDistributionOrBuilder().getCodingMethod());
        VOLUMECONFIGURATION.PlacementConfiguration.Builder placementBuilder =
                ConfigurationFactory.createPlacementBuilder(policies.toBuilder().setFileTagBasedPlacement(tags).build());

        layoutBuilder = applyEncryptionProfile(policies, encryptionContext, layoutBuilder);
        // The layout config keeps the policies with the encryption profile of the file's context.
        if (encryptionContext != null) {
            // The replacement volume encryption policy holds only the profile derived from the
            // context; without a context the resolved policy is kept.
            policies = policies.toBuilder().setVolumeEncryption(
                    POLICIESDATAMODEL.VolumeEncryptionPolicy.newBuilder().setProfile(ConfigurationFactory.toEncryptionProfile(encryptionContext)))
                    .build();
        }

        return new SegmentLayoutConfig(policies, layoutBuilder, placementBuilder);
    }

    /**
     * Returns a new layout builder and only reads the passed one for its coding method, stripe
     * count and replication factor. Without coding, the stripe count and factor are kept. For
     * Reed-Solomon, the only other method the assert allows, the layout becomes one data stripe
     * with factor 3. Segment, block and object sizes come from the system file-structure
     * configuration. Code stripes are set to 0 and extensions to NONE.
     */
    private static VOLUMECONFIGURATION.FileLayoutConfiguration.Builder applyEncryptionProfile(POLICIESDATAMODEL.Policies policies,
            FILEDATAMODEL.FileEncryptionContext encryptionContext, VOLUMECONFIGURATION.FileLayoutConfiguration.Builder layoutBuilder) {
        int dataStripeCount;
        int replicationFactor;
        if (layoutBuilder.getDistribution().getCodingMethod() == FILEDATAMODEL.DistributionSchema.CodingMethod.NONE) {
            dataStripeCount = layoutBuilder.getDistribution().getDataStripeCount();
            replicationFactor = layoutBuilder.getReplicationFactor();
        } else {
            assert layoutBuilder.getDistribution().getCodingMethod() == FILEDATAMODEL.DistributionSchema.CodingMethod.REED_SOLOMON;
            dataStripeCount = 1;
            replicationFactor = 3;
        }
        FILEDATAMODEL.PersistentFormat persistentFormat = FILEDATAMODEL.PersistentFormat.V2_METADATA_HEADER_4K;
        // A present encryption context switches the persistent format from V2 to V3 with block
        // length.
        if (encryptionContext != null) {
            persistentFormat = FILEDATAMODEL.PersistentFormat.V3_METADATA_HEADER_4K_BLOCK_LENGTH;
        }

        return VOLUMECONFIGURATION.FileLayoutConfiguration.newBuilder()
                .setReplicationFactor(replicationFactor)
                .setSegmentSizeBytes(SystemConfig.instance.getFileStructure().getSegmentSizeBytes())
                .setOnDiskFormat(FILEDATAMODEL.OnDiskFormat.newBuilder()
                        .setBlockSizeBytes(SystemConfig.instance.getFileStructure().getBlockSizeBytes())
                        .setObjectSizeBytes((int) SystemConfig.instance.getFileStructure().getObjectSizeBytes())
                        .setCrcMethod(FILEDATAMODEL.OnDiskFormat.CrcMethod.CRC_32_ISCSI)
                        .setPersistentFormat(persistentFormat)
                        .setExtensions(FILEDATAMODEL.OnDiskFormat.Extensions.NONE))
                .setDistribution(FILEDATAMODEL.DistributionSchema.newBuilder()
                        .setDataStripeCount(dataStripeCount)
                        .setCodeStripeCount(0));
    }

    /**
     * Asserts a directory and returns its whole-file policies; no override is passed.
     */
    public PolicyHolder createDirectoryLayout(VolumeBackend volume, InodeMetadata dir) {
        assert dir.getFileType() == FileType.DIRECTORY : dir;
        POLICIESDATAMODEL.Policies policies = resolvePolicies(volume, dir, null, null, null);
        return new PolicyHolder(policies);
    }

    /**
     * For inodes that are neither files nor directories, as both asserts require; whole-file
     * policies, no override.
     */
    public PolicyHolder createSpecialLayout(final VolumeBackend volume, final InodeMetadata specialInode) {
        assert specialInode.getFileType() != FileType.DIRECTORY : specialInode;
        assert specialInode.getFileType() != FileType.FILE : specialInode;
        POLICIESDATAMODEL.Policies policies = resolvePolicies(volume, specialInode, null, null, null);
        return new PolicyHolder(policies);
    }

    /**
     * Builds a whole-file entry in the context's volume scope and asks only whether the context's
     * labels cover it; no policies are resolved.
     */
    public boolean matchesLayout(PolicyContext policyCtx, InodeMetadata inode) {
        PolicyFileEntry fpe = resolveLayoutContext(null, inode, null, null, policyCtx.getVolume());
        return policyCtx.getLabels().covers(fpe);
    }

    /**
     * Resolves whole-file policies, honouring the override, and keeps only the timestamp update
     * policy.
     */
    public POLICIESDATAMODEL.TimestampUpdatePolicy resolveTimestampUpdatePolicy(
            VolumeBackend volume, InodeMetadata file, LayoutOverride layoutOverride) {
        return resolvePolicies(volume, file, null, null, layoutOverride).getTimestampUpdatePolicy();
    }

    public FileLayoutSpec createSegmentLayout(VolumeBackend volume,
            InodeMetadata file,
            LayoutOverride layoutOverride,
            boolean firstSegment,
            long segmentLength,
            MRCDATAMODEL.Segment previousSegment) {
        POLICIESDATAMODEL.Policies policies = resolvePolicies(volume, file, null, null, layoutOverride);
        // Placement is built once from the resolved policies; createUniformLayout and
        // createLayoutFromConfiguration then apply the chosen coding method to this same builder.
        VOLUMECONFIGURATION.PlacementConfiguration.Builder placementBuilder =
                ConfigurationFactory.createPlacementBuilder(policies);
        // The first segment always repeats the file's own storage layout with the requested
        // length.
        if (firstSegment) {
            return createUniformLayout(file.getStorageLayout(), segmentLength, placementBuilder);
        }

        assert (!firstSegment) : "unexpected first segment consideration after this point";
        // The type is read again after this call, because the update may set it on the inode.
        if (file.getSegmentCreationType() == MRCDATAMODEL.FileMetadata.SegmentCreationType.UNKNOWN) {
            updateSegmentCreationParameters(file, previousSegment, segmentLength);
        }
        if (file.getSegmentCreationType() == MRCDATAMODEL.FileMetadata.SegmentCreationType.UNIFORM) {
            return createUniformLayout(file.getStorageLayout(), segmentLength, placementBuilder);
        } else if (file.getSegmentCreationType() == MRCDATAMODEL.FileMetadata.SegmentCreationType.MIXED) {
            // MIXED ignores segmentLength: both the layout and the size come from the stored
            // parameters.
            return createUniformLayout(file.getSegmentCreationParameters().getSubsequentSegmentLayout(), file.getSegmentCreationParameters().getSubsequentSegmentSizeBytes(),
                    placementBuilder);
        }
        assert file.getSegmentCreationType() == MRCDATAMODEL.FileMetadata.SegmentCreationType.UNKNOWN;
        // Reached only when the update left the type UNKNOWN; the segment then gets the policies'
        // default layout.
        return createLayoutFromConfiguration(ConfigurationFactory.createDefaultLayoutBuilder(policies),
                placementBuilder);
    }

    // previousSegment: can be null
    public void updateSegmentCreationParameters(InodeMetadata file,
            MRCDATAMODEL.SegmentOrBuilder previousSegment, long segmentLength) {
        // Settles an UNKNOWN creation type, which the assert requires on entry; a zero
        // segmentLength makes creation uniform at once, whatever the previous segment is.
        assert file.getSegmentCreationType() == MRCDATAMODEL.FileMetadata.SegmentCreationType.UNKNOWN : file;
        if (segmentLength == 0) {
            file.setUniformSegmentCreation();
        } else if (previousSegment != null && previousSegment.getStorageLayout().getOnDiskFormat().getBlockSizeBytes() > 0 && previousSegment.getStorageLayout().getOnDiskFormat().getObjectSizeBytes() > 0) {
            if (file.getStorageLayout().equals(previousSegment.getStorageLayout()) && segmentLength == previousSegment.getLength()) {
                file.setUniformSegmentCreation();
            } else {
                file.setSegmentCreationParameters(MRCDATAMODEL.FileMetadata.SegmentCreationParameters.newBuilder()
                        .setSubsequentSegmentLayout(previousSegment.getStorageLayout())
                        .setSubsequentSegmentSizeBytes(previousSegment.getLength())
                        .build());
            }
        } else {
            // Without a usable previous segment, the parameters already stored on the inode are
            // consulted instead.
            MRCDATAMODEL.FileMetadata.SegmentCreationParameters params = file.getSegmentCreationParameters();

            if (params.hasSubsequentSegmentLayout()) {
                // A stored layout whose size is 0 or less is rejected with
                // IllegalArgumentException.
                Preconditions.checkArgument(params.getSubsequentSegmentSizeBytes() > 0, "Incomplete configuration statement %s", params);
                if (file.getStorageLayout().equals(params.getSubsequentSegmentLayout()) && segmentLength == params.getSubsequentSegmentSizeBytes()) {
                    file.setUniformSegmentCreation();
                } else {
                    // The same layout and size are written back as a new parameters message.
                    file.setSegmentCreationParameters(MRCDATAMODEL.FileMetadata.SegmentCreationParameters.newBuilder()
                            .setSubsequentSegmentLayout(params.getSubsequentSegmentLayout())
                            .setSubsequentSegmentSizeBytes(params.getSubsequentSegmentSizeBytes())
                            .build());
                }
            } else {
                assert !params.hasSubsequentSegmentLayout();

                // With no stored layout, uniform is chosen in three cases. The first is when the
                // inode has no mixed creation. The second is when it has one and a previous
                // segment has exactly segmentLength. The third is when no previous segment exists
                // and segmentLength equals a positive stored size. Otherwise the type stays
                // UNKNOWN. Example: mixed, previous length 50 and segmentLength 50 gives uniform.
                boolean firstSegmentCreated = file.hasMixedSegmentCreation() && previousSegment != null && segmentLength == previousSegment.getLength();
                boolean shouldCopyPreviousParameters = !file.hasMixedSegmentCreation() || firstSegmentCreated;
                boolean shouldCreateParameters =
                        params.getSubsequentSegmentSizeBytes() > 0 && previousSegment == null && segmentLength == params.getSubsequentSegmentSizeBytes();
                if (shouldCopyPreviousParameters) {
                    file.setUniformSegmentCreation();
                } else if (shouldCreateParameters) {
                    file.setUniformSegmentCreation();
                } else {
                    assert file.getSegmentCreationType() == MRCDATAMODEL.FileMetadata.SegmentCreationType.UNKNOWN;
                }
            }
        }
    }

    /**
     * Builds what later segments would get from the policies' default layout: size, on-disk
     * format, distribution and replication factor. These are returned if any differ from the
     * file's own, checked in the order length, factor, format, distribution. Null means all four
     * match. Example: a default size equal to segmentLength but factor 3 against the file's 1
     * returns the parameters.
     */
    public MRCDATAMODEL.FileMetadata.SegmentCreationParameters computeSubsequentSegmentParameters(InodeMetadata file, VolumeBackend volume, long segmentLength) {
        assert file.getSegmentCreationType() == MRCDATAMODEL.FileMetadata.SegmentCreationType.UNKNOWN : file;
        POLICIESDATAMODEL.Policies policies = resolvePolicies(volume, file, null, null, null);
        VOLUMECONFIGURATION.FileLayoutConfiguration.Builder canonicalBuilder =
                ConfigurationFactory.createDefaultLayoutBuilder(policies);
        MRCDATAMODEL.FileMetadata.SegmentCreationParameters.Builder parameters =
                MRCDATAMODEL.FileMetadata.SegmentCreationParameters.newBuilder()
                .setSubsequentSegmentSizeBytes(canonicalBuilder.getSegmentSizeBytes());
        parameters.getSubsequentSegmentLayoutBuilder()
                .setOnDiskFormat(canonicalBuilder.getOnDiskFormatBuilder())
                .setDistribution(canonicalBuilder.getDistributionBuilder())
                .setReplicationFactor(canonicalBuilder.getReplicationFactor());
        MRCDATAMODEL.FileMetadata.SegmentCreationParameters parametersProto = parameters.build();
        if (segmentLength != parametersProto.getSubsequentSegmentSizeBytes()) {
            return parametersProto;
        }
        if (file.getStorageLayout().getReplicationFactor() != parametersProto.getSubsequentSegmentLayout().getReplicationFactor()) {
            return parametersProto;
        }
        if (!file.getStorageLayout().getOnDiskFormat().equals(parametersProto.getSubsequentSegmentLayout().getOnDiskFormat())) {
            return parametersProto;
        }
        if (!file.getStorageLayout().getDistribution().equals(parametersProto.getSubsequentSegmentLayout().getDistribution())) {
            return parametersProto;
        }
        return null;
    }

    /**
     * A positive stored factor wins; otherwise the default for the coding method applies. Example:
     * factor 0 with NONE gives DEFAULT_REPLICATION_FACTOR_NONE, built-in 3.
     */
    static int resolveReplicationFactor(MRCDATAMODEL.StorageLayout parameters) {
        if (parameters.getReplicationFactor() > 0) {
            return parameters.getReplicationFactor();
        } else if (parameters.getDistributionOrBuilder().getCodingMethod() == FILEDATAMODEL.DistributionSchema.CodingMethod.REED_SOLOMON) {
            return DEFAULT_REPLICATION_FACTOR_EC.get();
        } else {
            assert parameters.getDistributionOrBuilder().getCodingMethod() == FILEDATAMODEL.DistributionSchema.CodingMethod.NONE : parameters.getDistribution().getCodingMethod() + " unknown";
            return DEFAULT_REPLICATION_FACTOR_NONE.get();
        }
    }

    /**
     * Applies the layout's coding method to the caller's placement builder, which is mutated, then
     * packages format, distribution, resolved factor and the given length.
     */
    public static FileLayoutSpec createUniformLayout(MRCDATAMODEL.StorageLayout parameters, long segmentLength, VOLUMECONFIGURATION.PlacementConfiguration.Builder placementBuilder) {
        LayoutSupport.applyCodingMethod(placementBuilder, parameters.getDistribution().getCodingMethod());
        return new FileLayoutSpec(parameters.getOnDiskFormat(),
                parameters.getDistribution(),
                resolveReplicationFactor(parameters),
                segmentLength, placementBuilder);
    }

    /**
     * Like createUniformLayout, but every setting apart from placement comes from a layout
     * configuration.
     */
    static FileLayoutSpec createLayoutFromConfiguration(VOLUMECONFIGURATION.FileLayoutConfigurationOrBuilder config,
                                                       VOLUMECONFIGURATION.PlacementConfiguration.Builder placementBuilder) {
        LayoutSupport.applyCodingMethod(placementBuilder, config
                .getDistributionOrBuilder()
                .getCodingMethod());
        return new FileLayoutSpec(config, placementBuilder);
    }
}
