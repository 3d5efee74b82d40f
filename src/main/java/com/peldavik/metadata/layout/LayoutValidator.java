/*
 * Checks whether an existing file's segments already have the layout its recode policy targets.
 * checkLayout loads the segment list and asks FileLayoutFactory for the recoded layout. It
 * compares each segment's distribution and on-disk format with that layout, then the replication
 * factor of uncoded segments, and reports the first decisive difference as a LayoutCheckResult.
 */
package com.peldavik.metadata.layout;

import com.peldavik.proto.FILEDATAMODEL;
import com.peldavik.proto.MRCDATAMODEL;
import com.peldavik.proto.RPC;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.metadata.InodeMetadata;
import com.peldavik.metadata.volume.VolumeBackend;
import com.peldavik.proto.FILEDATAMODEL.DistributionSchema.CodingMethod;
import com.peldavik.proto.MRCDATAMODEL.FileLayout;
import com.peldavik.proto.MRCDATAMODEL.Segment;
import com.peldavik.proto.MRCDATAMODEL.StorageLayout;
import com.peldavik.proto.RPC.ErrorType;
import lombok.SneakyThrows;

public class LayoutValidator {
    /**
     * Means no uncoded segment has fixed the expected factor yet.
     */
    private static final int UNSET_REPLICATION_FACTOR = -1;
    private final FileLayoutFactory layoutFactory;

    public LayoutValidator(FileLayoutFactory layoutFactory) {
        this.layoutFactory = layoutFactory;
    }

    /**
     * Compares all existing segment layouts to the expected segment layout.
     */
    @SneakyThrows
    public LayoutCheckResult checkLayout(VolumeBackend volume, InodeMetadata file) {
        final MRCDATAMODEL.FileLayout layoutInfo = volume.getDynamicMetadata(file.getId(), null).getFileLayout();
        if (layoutInfo == null) {
            // @SneakyThrows lets this checked exception leave the method without a throws clause.
            throw new ErrorResponseException(RPC.ErrorType.ENTITY_NOT_FOUND, "file '%d' of volume '%s' does not exist", file.getId(), volume.getVolumeUuid().toStringUtf8());
        }

        SegmentLayoutConfig layoutConfig = layoutFactory.createRecodedLayout(volume, file);
        if (layoutConfig == null) {
            // No recode target, therefore, no mismatch can be defined.
            return LayoutCheckResult.OK;
        }

        int expectedReplicationFactor = UNSET_REPLICATION_FACTOR;
        LayoutCheckResult layoutCheckResult = LayoutCheckResult.OK;

        // A zero-length segment or a layout mismatch returns at once. A replication-factor
        // mismatch is only recorded, so a later layout mismatch replaces it. An empty segment list
        // yields OK.
        for (MRCDATAMODEL.Segment segment : layoutInfo.getSegmentList()) {
            if (segment.getLength() == 0) {
                // Segments with length 0 can not be checked
                return LayoutCheckResult.MISMATCHING_LAYOUT;
            }

            // Segments without their own layout inherit the file's layout.
            MRCDATAMODEL.StorageLayout usedLayout = segment.hasStorageLayout()
                    ? segment.getStorageLayout()
                    : file.getStorageLayout();
            assert usedLayout.hasDistribution()
                    : "Expected segment with distribution for file without global layout info: " + file.toString() + " Segment: " + segment.toString();
            assert usedLayout.hasOnDiskFormat()
                    : "Expected segment with on-disk format for file without global layout info: " + file.toString() + " Segment: " + segment.toString();;

            // The segment at offset 0 is compared with the new-file configuration, later segments
            // with the effective configuration.
            FileLayoutSpec newSegmentLayout = segment.getStartOffset() == 0
                    ? layoutConfig.newConfiguration()
                    : layoutConfig.getEffectiveConfiguration();
            if (!layoutsMatch(usedLayout, newSegmentLayout)) {
                return LayoutCheckResult.MISMATCHING_LAYOUT;
            }

            // Only uncoded segments have their factor checked; the assert requires that all of
            // them expect the same factor.
            if (newSegmentLayout.getDistribution().getCodingMethod() == FILEDATAMODEL.DistributionSchema.CodingMethod.NONE) {
                assert (expectedReplicationFactor == UNSET_REPLICATION_FACTOR)
                        ^ (expectedReplicationFactor == newSegmentLayout.getReplicationFactor())
                        : "Expected replication factor is not supposed to change for replicated segments: "
                            + file
                            + " Segment: " + segment.toString()
                            + " Expected layout: " + newSegmentLayout.toString();
                expectedReplicationFactor = newSegmentLayout.getReplicationFactor();

                // The stored factor is compared as stored, not through resolveReplicationFactor.
                if (usedLayout.getReplicationFactor() != expectedReplicationFactor) {
                    layoutCheckResult = LayoutCheckResult.ofReplicationFactor(expectedReplicationFactor);
                }
            }
        }
        return layoutCheckResult;
    }

    /**
     * Replication factor is left out here; checkLayout compares it separately, and only for
     * uncoded segments.
     */
    private static boolean layoutsMatch(MRCDATAMODEL.StorageLayout usedLayout, FileLayoutSpec newSegmentLayout) {
        return usedLayout.getDistribution().equals(newSegmentLayout.getDistribution())
                && usedLayout.getOnDiskFormat().equals(newSegmentLayout.getOnDiskFormat());
    }
}
