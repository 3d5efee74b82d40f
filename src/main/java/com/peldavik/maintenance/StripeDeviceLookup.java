package com.peldavik.maintenance;

import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.proto.FILEDATAMODEL;
import com.peldavik.proto.RPC;

/**
 * Looks up the segment of a file that a stripe correction names and estimates how many bytes of
 * the file that stripe holds (the estimated file size of its FileStripe). A correction for an
 * offset at which the file's layout has no segment is refused.
 */
public final class StripeDeviceLookup {

    private StripeDeviceLookup() {
    }

    public static long findDevices(VolumeRef file, int stripeId, long segmentOffset)
            throws ErrorResponseException {
        FILEDATAMODEL.FileStorageDescriptor descriptor = file.getFileStorageDescriptor();
        FILEDATAMODEL.FileLayout layout = file.getFileLayout();
        FILEDATAMODEL.Segment found = null;
        // A null layout finds no segment and is refused below.
        if (layout != null) {
            // Same rule as FileStripe.findSegment: the first segment covering the offset, or one
            // of length 0 (open-ended).
            for (FILEDATAMODEL.Segment segment : layout.getSegmentList()) {
                if ((segmentOffset >= segment.getStartOffset()
                        && segmentOffset < segment.getStartOffset() + segment.getLength())
                        || segment.getLength() == 0) {
                    found = segment;
                    break;
                }
            }
        }
        if (found == null) {
            // E.g. offset 5000 with a single segment at 0 of length 4096: no segment covers it and
            // none is open-ended.
            throw new ErrorResponseException(RPC.POSIXErrno.POSIX_ERROR_EINVAL,
                    "file %s has no segment at offset %d", file, segmentOffset);
        }
        // A distribution on the file's descriptor wins over the segment's own.
        FILEDATAMODEL.DistributionSchema distribution = descriptor.hasDistribution()
                ? descriptor.getDistribution() : found.getDistribution();
        // The whole layout is passed so the estimator can tell whether this is the last segment.
        return StripeSizeEstimator.estimate(layout,
                FileStripe.findOnDiskFormat(descriptor, segmentOffset), distribution,
                file.getFileSize(), found, stripeId);
    }
}
