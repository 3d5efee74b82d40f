/*
 * Identifies one stripe of one segment of a file and resolves it against a file's storage
 * descriptor. A stripe is named by volume, file number, segment start offset and stripe index,
 * rendered as the storage id that also defines equality and hashing. Instances come either from
 * parsing such an id or from a descriptor's global file id bytes. Static helpers enumerate every
 * stripe of a layout with estimated sizes and look up the segment, on-disk format and distribution
 * for an offset, with descriptor-wide values taking precedence over per-segment ones.
 */
package com.peldavik.maintenance;

import com.peldavik.proto.FILEDATAMODEL;
import com.google.common.collect.Lists;
import com.google.protobuf.ByteString;
import com.peldavik.common.CapabilityFactory;
import com.peldavik.common.GlobalFileId;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.proto.FILEDATAMODEL.DistributionSchema;
import com.peldavik.proto.FILEDATAMODEL.DistributionSchema.CodingMethod;
import com.peldavik.proto.FILEDATAMODEL.FileLayout;
import com.peldavik.proto.FILEDATAMODEL.FileStorageDescriptor;
import com.peldavik.proto.FILEDATAMODEL.OnDiskFormat;
import com.peldavik.proto.FILEDATAMODEL.PersistentFormat;
import com.peldavik.proto.FILEDATAMODEL.ReplicaSet;
import com.peldavik.proto.FILEDATAMODEL.Segment;

import java.util.Collection;

public class FileStripe {
    private static final String HASH_SEPARATOR = "#";
    private static final String COMMA_SEPARATOR = ",";

    // optional
    private final String storageName;

    private final String volumeId;
    private final long fileNumber;
    private final long segmentOffset;
    private final int stripeId;
    private final long estimatedFileSize;

    private final FILEDATAMODEL.PersistentFormat persistentFormat;

    /**
     * Parses an id of the form built by buildStorageId: for "G#4096,2" the part before '#' is read
     * as the global file id, and the rest gives segment offset 4096 and stripe 2.
     */
    public FileStripe(String globalStripeId, long estimatedFileSize, String storageName,
                      FILEDATAMODEL.PersistentFormat persistentFormat) throws ErrorResponseException {
        this.estimatedFileSize = estimatedFileSize;
        this.storageName = storageName;
        this.persistentFormat = persistentFormat;

        String[] parts = globalStripeId.split(HASH_SEPARATOR);
        assert parts.length == 2;
        GlobalFileId gId = new GlobalFileId(parts[0]);
        this.volumeId = gId.getVolumeId();
        this.fileNumber = gId.getLocalFileId();

        String[] subParts = parts[1].split(COMMA_SEPARATOR);
        assert subParts.length == 2;
        this.segmentOffset = Long.parseLong(subParts[0]);
        this.stripeId = Integer.parseInt(subParts[1]);
    }

    /**
     * Builds a stripe without a storage name, taking the volume and file number from the encoded
     * global file id bytes.
     */
    public FileStripe(ByteString volumeUuidBytes, long segmentOffset, int stripeId,
                      long estimatedFileSize,
                      FILEDATAMODEL.PersistentFormat persistentFormat) {
        this.estimatedFileSize = estimatedFileSize;
        this.persistentFormat = persistentFormat;
        this.storageName = null;

        CapabilityFactory capabilityFactory = new CapabilityFactory(volumeUuidBytes);
        this.volumeId = capabilityFactory.getVolumeUuidBytes().toStringUtf8();
        this.fileNumber = capabilityFactory.getFileId();
        this.segmentOffset = segmentOffset;
        this.stripeId = stripeId;
    }

    /**
     * Uses volume and file number only, so every stripe of a file shares this value.
     */
    public String getGlobalFileId() {
        return GlobalFileId.formatGlobalFileId(volumeId, fileNumber);
    }

    public String getStorageFileId() {
        return buildStorageId(getGlobalFileId(), segmentOffset, stripeId);
    }

    public FILEDATAMODEL.PersistentFormat getPersistentFormat() {
        return  persistentFormat;
    }

    public String getStorageName() {
        return storageName;
    }

    public long getSegmentOffset() {
        return segmentOffset;
    }

    public int getStripeId() {
        return stripeId;
    }

    public String getVolumeId() {
        return volumeId;
    }

    public long getFileId() {
        return fileNumber;
    }

    /**
     * A descriptor-wide distribution decides alone, since the segment lookup then returns it
     * again; otherwise the distribution of the segment holding this stripe's offset decides.
     */
    public boolean isReedSolomon(FILEDATAMODEL.FileStorageDescriptor descriptor) {
        if (descriptor.hasDistribution()
                && (descriptor.getDistribution().getCodingMethod()
                    == FILEDATAMODEL.DistributionSchema.CodingMethod.REED_SOLOMON)) {
            return true;
        } else if  (getSegmentDistribution(descriptor).getCodingMethod()
                    == FILEDATAMODEL.DistributionSchema.CodingMethod.REED_SOLOMON) {
            return true;
        }

        return false;
    }

    public FILEDATAMODEL.Segment getSegment(FILEDATAMODEL.FileLayout layout) {
        return findSegment(layout, segmentOffset);
    }

    public FILEDATAMODEL.ReplicaSet getReplicaSet(FILEDATAMODEL.FileStorageDescriptor descriptor) {
        return getStripeReplicaSet(descriptor.getFileLayout());
    }

    /**
     * Returns null when no segment covers the offset or the index is past the segment's stripes,
     * for example stripe 3 in a segment with three stripes.
     */
    public FILEDATAMODEL.ReplicaSet getStripeReplicaSet(FILEDATAMODEL.FileLayout layout) {
        FILEDATAMODEL.Segment segment = getSegment(layout);
        if (segment == null || segment.getStripeCount() <= stripeId) {
            return null;
        }

        return getSegment(layout).getStripe(stripeId);
    }

    public FILEDATAMODEL.DistributionSchema getSegmentDistribution(FILEDATAMODEL.FileStorageDescriptor descriptor) {
        return findDistribution(descriptor,  segmentOffset);
    }

    public FILEDATAMODEL.OnDiskFormat getSegmentOnDiskFormat(FILEDATAMODEL.FileStorageDescriptor descriptor) {
        return findOnDiskFormat(descriptor,  segmentOffset);
    }

    /**
     * Sizes are estimates and must not be negative.
     */
    public long getEstimatedFileSize() {
        assert estimatedFileSize >= 0;
        return estimatedFileSize;
    }

    /**
     * Equal when storage ids match, so volume, file number, segment offset and stripe index must
     * agree; size, format and storage name are ignored.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == null || !(obj instanceof FileStripe)) {
            return false;
        }

        return ((FileStripe) obj).toString().equals(this.toString());
    }

    @Override
    public int hashCode() {
        return this.toString().hashCode();
    }

    @Override
    public String toString() {
        return getStorageFileId();
    }

    public static Collection listStripes(VolumeRef volumeRef) {
        return listStripes(volumeRef.getFileSize(), volumeRef.getFileStorageDescriptor());
    }

    /**
     * Concatenates the stripes of every segment in layout order.
     */
    public static Collection listStripes(long fileSize,
                                         FILEDATAMODEL.FileStorageDescriptor descriptor) {
        Collection stripes = Lists.newArrayList();

        for (FILEDATAMODEL.Segment segment : descriptor.getFileLayout().getSegmentList()) {
            stripes.addAll(listStripes(segment, fileSize, descriptor));
        }

        return stripes;
    }

    public static Collection listStripes(FILEDATAMODEL.Segment segment, VolumeRef volumeRef) {
        return listStripes(segment, volumeRef.getFileSize(), volumeRef.getFileStorageDescriptor());
    }

    /**
     * Creates one stripe per index from 0 to stripeCount-1, each without a storage name and sized
     * by StripeSizeEstimator for its index.
     */
    public static Collection listStripes(FILEDATAMODEL.Segment segment,
                                         long fileSize,
                                         FILEDATAMODEL.FileStorageDescriptor descriptor) {
        Collection stripes = Lists.newArrayList();

        for (int i = 0; i < segment.getStripeCount(); ++i) {
            // Format and distribution depend only on the segment, so every iteration resolves the
            // same values.
            FILEDATAMODEL.OnDiskFormat onDiskFormat = findOnDiskFormat(descriptor, segment.getStartOffset());
            FileStripe fileStripe = new FileStripe(
                    descriptor.getAccessCapability().getGlobalFileIdBytes(),
                    segment.getStartOffset(), i,
                    StripeSizeEstimator.estimate(descriptor.getFileLayout(), onDiskFormat,
                                                 findDistribution(descriptor, segment.getStartOffset()),
                                                 fileSize, segment, i),
                    onDiskFormat.getPersistentFormat());
            stripes.add(fileStripe);
        }

        return stripes;
    }

    /**
     * For global id G, offset 4096 and stripe 2 the result is G#4096,2, the form the parsing
     * constructor expects.
     */
    public static String buildStorageId(String globalFileId, long segmentOffset, int stripeId) {
        return globalFileId +  HASH_SEPARATOR + segmentOffset + COMMA_SEPARATOR + stripeId;
    }

    /**
     * A descriptor-wide format overrides the segment's; otherwise the segment holding the offset
     * supplies it.
     */
    public static FILEDATAMODEL.OnDiskFormat findOnDiskFormat(FILEDATAMODEL.FileStorageDescriptor descriptor,
                                                              long segmentOffset) {
        if (descriptor.hasOnDiskFormat()) {
            return descriptor.getOnDiskFormat();
        }

        return findSegment(descriptor.getFileLayout(), segmentOffset).getOnDiskFormat();
    }

    private static FILEDATAMODEL.DistributionSchema findDistribution(FILEDATAMODEL.FileStorageDescriptor descriptor,
                                                                     long segmentOffset) {
        if (descriptor.hasDistribution()) {
            return descriptor.getDistribution();
        }

        return findSegment(descriptor.getFileLayout(), segmentOffset).getDistribution();
    }

    /**
     * Returns the first segment in list order whose range [start, start+length) holds the offset,
     * or any zero-length segment reached first. With segments (0, 100) and (100, 0), offset 50
     * gives the first, offset 500 gives the second, and null comes back only when none matches.
     */
    private static FILEDATAMODEL.Segment findSegment(FILEDATAMODEL.FileLayout fileLayout, long offset) {
        for (FILEDATAMODEL.Segment segment : fileLayout.getSegmentList()) {
            if ((offset >= segment.getStartOffset() &&
                    offset < (segment.getStartOffset() + segment.getLength()))
                    || (segment.getLength() == 0)) {
                return segment;
            }
        }
        return null;
    }
}
