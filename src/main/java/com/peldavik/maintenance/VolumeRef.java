package com.peldavik.maintenance;

import com.google.protobuf.ByteString;
import com.peldavik.common.CapabilityFactory;
import com.peldavik.maintenance.rpc.CorrectionEvent;
import com.peldavik.proto.FILEDATAMODEL;
import com.peldavik.proto.MRCDATAMODEL;
import com.peldavik.proto.MRCLOWLEVEL;
import com.peldavik.proto.MRCMANAGEMENT;

import java.util.Collections;
import java.util.List;

/**
 * A file of a volume as the metadata scan hands it to a maintenance task (scrub, placement,
 * catch-up, check and convert): its id and path, versions, storage descriptor, the condition the
 * metadata service found it in with the corrections it asks for, and its dynamic metadata. The
 * tasks process the files in file id order; the storage descriptor is replaced once a task has
 * changed the file's layout.
 */
public class VolumeRef implements CorrectionEvent {

    private final ByteString volumeId;
    private final long fileId;
    private final ByteString path;
    private final long fileSize;
    private final long version;
    private final ByteString metadataVersion;
    private final MRCMANAGEMENT.Condition correctionStatus;
    private final List<MRCMANAGEMENT.StorageFileCorrections> corrections;
    private final MRCDATAMODEL.DynamicFileMetadata dynamicMetadata;
    /** The inode's truncate epoch (SystemAttributes.truncate_epoch) when the scan read the file. */
    private final long truncateEpoch;
    /**
     * Volatile so that a descriptor set after a layout change is seen by threads that read it
     * later without a lock.
     */
    private volatile FILEDATAMODEL.FileStorageDescriptor fileStorageDescriptor;

    public VolumeRef(ByteString volumeId, long fileId, ByteString path, long fileSize, long version,
            ByteString metadataVersion, MRCMANAGEMENT.Condition correctionStatus,
            List<MRCMANAGEMENT.StorageFileCorrections> corrections,
            FILEDATAMODEL.FileStorageDescriptor fileStorageDescriptor,
            MRCDATAMODEL.DynamicFileMetadata dynamicMetadata, long truncateEpoch) {
        this.volumeId = volumeId;
        this.fileId = fileId;
        this.path = path;
        this.fileSize = fileSize;
        this.version = version;
        this.metadataVersion = metadataVersion;
        this.correctionStatus = correctionStatus;
        // A null list becomes an empty one, so callers can iterate the corrections without a null
        // check.
        this.corrections = corrections == null ? Collections.emptyList() : corrections;
        this.fileStorageDescriptor = fileStorageDescriptor;
        // Null becomes the protobuf default instance, whose numeric fields read 0: the last scrub
        // timestamp is then 0 and isConverted is false.
        this.dynamicMetadata = dynamicMetadata == null
            ? MRCDATAMODEL.DynamicFileMetadata.getDefaultInstance() : dynamicMetadata;
        this.truncateEpoch = truncateEpoch;
    }

    public ByteString getVolumeId() {
        return volumeId;
    }

    public long getFileId() {
        return fileId;
    }

    /** The key the task's file pool orders and finishes the file by. */
    public Long getFileKey() {
        // Autoboxed from the file id, so the pool's key and the sort key always equal the file id.
        return fileId;
    }

    @Override
    public Comparable getSortKey() {
        // Sorting by the file key puts correction events in file id order, the order the tasks
        // process files in.
        return getFileKey();
    }

    /** The file's global file id ("<volume uuid>:<file id>"), the name its stripes are stored under. */
    public ByteString getFileName() {
        return CapabilityFactory.formatGlobalFileId(volumeId, fileId);
    }

    public ByteString getPath() {
        return path;
    }

    public long getFileSize() {
        return fileSize;
    }

    public long getVersion() {
        return version;
    }

    public ByteString getMetadataVersion() {
        return metadataVersion;
    }

    public MRCMANAGEMENT.Condition getCorrectionStatus() {
        return correctionStatus;
    }

    public List<MRCMANAGEMENT.StorageFileCorrections> getCorrections() {
        return corrections;
    }

    public FILEDATAMODEL.FileStorageDescriptor getFileStorageDescriptor() {
        return fileStorageDescriptor;
    }

    public void setFileStorageDescriptor(FILEDATAMODEL.FileStorageDescriptor fileStorageDescriptor) {
        this.fileStorageDescriptor = fileStorageDescriptor;
    }

    /** The layout of the file, or null if it has no storage descriptor (yet). */
    public FILEDATAMODEL.FileLayout getFileLayout() {
        // The field is read once, so the null check and getFileLayout see the same descriptor even
        // if it is replaced concurrently.
        FILEDATAMODEL.FileStorageDescriptor descriptor = fileStorageDescriptor;
        return descriptor == null || !descriptor.hasFileLayout() ? null : descriptor.getFileLayout();
    }

    public long getTruncateEpoch() {
        return truncateEpoch;
    }

    /**
     * The open response of this file with the given storage descriptor, as the client's file size
     * validation and EC rebuild state take it (the client renews its capability before use).
     */
    public MRCLOWLEVEL.openResponse resolveStorageDescriptor(FILEDATAMODEL.FileStorageDescriptor descriptor) {
        // Only the storage descriptor is set; every other field of the response keeps its default.
        return MRCLOWLEVEL.openResponse.newBuilder().setFileStorageDescriptor(descriptor).build();
    }

    public long getLastScrubTimestampS() {
        return dynamicMetadata.getLastScrubTimestampS();
    }

    /** Whether the file is only kept until it is deleted: an expired retention or temporary file. */
    public boolean isExpired() {
        return correctionStatus == MRCMANAGEMENT.Condition.RETENTION_EXPIRED
            || correctionStatus == MRCMANAGEMENT.Condition.TMP_FILE_EXPIRED;
    }

    /** Whether any segment of the file is encrypted. */
    public boolean isEncrypted() {
        FILEDATAMODEL.FileLayout layout = getFileLayout();
        if (layout != null) {
            for (FILEDATAMODEL.Segment segment : layout.getSegmentList()) {
                // An empty key means the segment is not encrypted; one encrypted segment is enough
                // for the whole file.
                if (!segment.getEncryptionKey().isEmpty()) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Whether the encrypted erasure coded blocks of zeroes of the file were converted already. */
    public boolean isConverted() {
        // A zero timestamp means not converted; with default dynamic metadata this is always the
        // case.
        return dynamicMetadata.getConvertedEncryptedEcBlocksOfZeroesTimestampsMs() != 0;
    }

    /** Whether the segment is an encrypted erasure coded one, the kind the conversion rewrites. */
    public boolean needsConversion(FILEDATAMODEL.Segment segment) {
        // Both conditions must hold: segments with a key but another coding method are not
        // converted.
        return !segment.getEncryptionKey().isEmpty()
            && segment.getDistribution().getCodingMethod()
                == FILEDATAMODEL.DistributionSchema.CodingMethod.REED_SOLOMON;
    }

    @Override
    public String toString() {
        return "VolumeRef(" + volumeId.toStringUtf8() + ":" + fileId + " " + path.toStringUtf8() + ", "
            + correctionStatus + ")";
    }
}
