package com.peldavik.maintenance;

import com.peldavik.proto.FILEDATAMODEL;

/**
 * File offsets from stripe sizes, the inverse of {@link StripeSizeEstimator}: a segment's data is
 * laid out in objects of the on-disk object size, dealt round robin to the data stripes.
 */
public final class StripeMath {

    private StripeMath() {
    }

    /**
     * The file size that the bytes a data stripe holds imply: the end of its last byte in the
     * file (the segment offset for an empty stripe).
     */
    public static long truncateSize(long stripeSize, long segmentOffset, int stripeId,
            FILEDATAMODEL.OnDiskFormat onDiskFormat, FILEDATAMODEL.DistributionSchema distribution) {
        long objectSize = onDiskFormat.getObjectSizeBytes();
        // An empty stripe implies nothing beyond the segment start.
        if (stripeSize <= 0) {
            return segmentOffset;
        }
        // With no object size the data is unstriped, and the stripe's bytes follow the offset
        // directly.
        if (objectSize <= 0) {
            return segmentOffset + stripeSize;
        }
        // A data stripe count below 1 counts as 1.
        long rowBytes = objectSize * Math.max(1, distribution.getDataStripeCount());
        long lastObject = (stripeSize - 1) / objectSize;
        long inLastObject = stripeSize - lastObject * objectSize;
        // E.g. object size 4, 3 data stripes, stripe 1, 6 bytes, offset 0: row 12, last object 1,
        // 2 bytes in it, so 0 + 12 + 4 + 2 = 18.
        return segmentOffset + lastObject * rowBytes + stripeId * objectSize + inLastObject;
    }
}
