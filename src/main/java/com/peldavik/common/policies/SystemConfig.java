package com.peldavik.common.policies;

import com.peldavik.proto.POLICIESDATAMODEL.EcRedundancyDetailsPolicy;
import com.peldavik.proto.POLICIESDATAMODEL.MetadataReplicationPolicy;
import com.peldavik.proto.POLICIESDATAMODEL.ReplicationRedundancyDetailsPolicy;

/**
 * The system's default redundancy details (the same defaults the web console shows in
 * DefaultPolicies): replicated files of 4 KiB blocks, 8 MiB objects and 10 GiB segments on one
 * stripe with 3 replicas; EC files 2+1 of 64 KiB blocks, 8 MiB objects and 16 GiB segments;
 * volume metadata with 3 replicas.
 */
public final class SystemConfig {

    /**
     * These are longs, so 10 * GIB = 10737418240 does not overflow int arithmetic.
     */
    private static final long MIB = 1024L * 1024L;
    private static final long GIB = 1024L * MIB;

    /**
     * Objects are 8 MiB = 8388608 bytes and segments 10 GiB = 10737418240 bytes. Data goes on one
     * stripe, so the 3 replicas are what give redundancy.
     */
    public static final ReplicationRedundancyDetailsPolicy DEFAULT_REPLICATED_REDUNDANCY =
            ReplicationRedundancyDetailsPolicy.newBuilder()
                    .setFileStructure(ReplicationRedundancyDetailsPolicy.FileStructure.newBuilder()
                            .setBlockSizeBytes(4 * 1024)
                            .setObjectSizeBytes(8 * MIB)
                            .setSegmentSizeBytes(10 * GIB))
                    .setDistributionSchema(ReplicationRedundancyDetailsPolicy.DistributionSchema.newBuilder()
                            .setDataStripeCount(1)
                            .setStripingMethod(ReplicationRedundancyDetailsPolicy.DistributionSchema
                                    .StripingMethod.OBJECT_LEVEL))
                    .setReplicationFactor(3)
                    .build();

    /**
     * 2 data stripes plus 1 coding stripe, so each file's data spans 3 stripes. The file structure
     * is built from the same 2 and LARGE blocks.
     */
    public static final EcRedundancyDetailsPolicy DEFAULT_EC_REDUNDANCY =
            EcRedundancyDetailsPolicy.newBuilder()
                    .setFileStructure(EcFileStructureFactory.create(2, SegmentSize.LARGE))
                    .setDistributionSchema(EcRedundancyDetailsPolicy.DistributionSchema.newBuilder()
                            .setDataStripeCount(2)
                            .setCodingStripeCount(1)
                            .setStripingMethod(EcRedundancyDetailsPolicy.DistributionSchema
                                    .StripingMethod.BLOCK_LEVEL))
                    .setEcMetadataFormat(EcRedundancyDetailsPolicy.EcMetadataFormat.EC_COMMIT_IDS)
                    .build();

    /**
     * Metadata keeps 3 copies, the same factor as replicated file data.
     */
    public static final MetadataReplicationPolicy DEFAULT_METADATA_REPLICATION =
            MetadataReplicationPolicy.newBuilder().setReplicationFactor(3).build();

    /** The configuration in force; its file structure is that of replicated files. */
    public static final SystemConfig instance = new SystemConfig();

    /**
     * Only the shared instance exists.
     */
    private SystemConfig() {
    }

    /**
     * This is always the replicated file structure, never the EC one.
     */
    public ReplicationRedundancyDetailsPolicy.FileStructure getFileStructure() {
        return DEFAULT_REPLICATED_REDUNDANCY.getFileStructure();
    }
}
