package com.peldavik.common.policies;

import com.peldavik.proto.POLICIESDATAMODEL.EcRedundancyDetailsPolicy.FileStructure;

/**
 * File structure of an EC file for a data stripe count and a size category: the predefined
 * sets of the web console (8 MiB objects and 8 GiB of segment per data stripe; 5 MiB objects
 * and 40000 MiB segments for 5 data stripes, 6 MiB objects and 108 GiB segments for 12).
 * Each segment is a multiple of object size x data stripe count, as PolicyValidator requires.
 */
public final class EcFileStructureFactory {

    private static final long MIB = 1024L * 1024L;
    private static final long GIB = 1024L * MIB;

    private EcFileStructureFactory() {
    }

    public static FileStructure create(int dataStripeCount, SegmentSize size) {
        long objectSizeBytes = 8 * MIB;
        // With 4 data stripes: 32 GiB segments, 1024 objects of 8 MiB per stripe. With 5: 40000
        // MiB = 1600 x 25 MiB. With 12: 108 GiB = 1536 x 72 MiB.
        long segmentSizeBytes = dataStripeCount * 8 * GIB;
        if (dataStripeCount == 5) {
            objectSizeBytes = 5 * MIB;
            segmentSizeBytes = 40000 * MIB;
        } else if (dataStripeCount == 12) {
            objectSizeBytes = 6 * MIB;
            segmentSizeBytes = 108 * GIB;
        }
        return FileStructure.newBuilder()
                .setBlockSizeBytes(size.getBlockSizeBytes())
                .setObjectSizeBytes(objectSizeBytes)
                .setSegmentSizeBytes(segmentSizeBytes)
                .build();
    }
}
