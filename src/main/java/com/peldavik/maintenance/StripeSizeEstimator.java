package com.peldavik.maintenance;

import com.peldavik.proto.FILEDATAMODEL;

/**
 * Estimates how many bytes of a file one stripe of a segment holds. The segment's data is laid out
 * in objects of the on-disk object size, dealt round robin to the data stripes; a code stripe is as
 * large as the largest data stripe (the first). The last segment of the layout runs to the end of
 * the file.
 */
final class StripeSizeEstimator {

    private StripeSizeEstimator() {
    }

    static long estimate(FILEDATAMODEL.FileLayout layout, FILEDATAMODEL.OnDiskFormat onDiskFormat,
            FILEDATAMODEL.DistributionSchema distribution, long fileSize,
            FILEDATAMODEL.Segment segment, int stripeIndex) {
        long start = segment.getStartOffset();
        // A segment starting where the last segment starts counts as last and runs to the file
        // end, whatever its length.
        boolean lastSegment = layout == null || layout.getSegmentCount() == 0
            || layout.getSegment(layout.getSegmentCount() - 1).getStartOffset() == start;
        long end = lastSegment || segment.getLength() <= 0
            ? fileSize : Math.min(fileSize, start + segment.getLength());
        // A file that ends before the segment start gives 0, never a negative size.
        long segmentBytes = Math.max(0L, end - start);

        int dataStripes = Math.max(1, distribution.getDataStripeCount());
        long objectSize = onDiskFormat.getObjectSizeBytes();
        if (objectSize <= 0) {
            // No striping into objects: the first stripe holds the segment.
            return stripeIndex == 0 || stripeIndex >= dataStripes ? segmentBytes : 0L;
        }
        // A code stripe, with an index at or past the data stripe count, is sized like stripe 0.
        int dataStripe = stripeIndex < dataStripes ? stripeIndex : 0;
        long rowBytes = objectSize * dataStripes;
        long fullRows = segmentBytes / rowBytes;
        long rest = segmentBytes % rowBytes;
        long inLastRow = Math.min(objectSize, Math.max(0L, rest - dataStripe * objectSize));
        // E.g. object size 4, 3 stripes, 18 bytes: one full row and 6 bytes left, so the stripes
        // hold 8, 6 and 4.
        return fullRows * objectSize + inLastRow;
    }
}
