package com.peldavik.data.metadata;

import com.peldavik.proto.FILEDATAMODEL;
import com.peldavik.proto.Storage;

/**
 * The on-disk layout of a file's objects: persistent format, object and block size and the block
 * checksum method.
 */
public class BlockMetadataRecord {
    private final FILEDATAMODEL.OnDiskFormat format;

    public BlockMetadataRecord(FILEDATAMODEL.OnDiskFormat format) {
        this.format = format;
    }

    public FILEDATAMODEL.PersistentFormat getPersistentFormat() {
        return format.getPersistentFormat();
    }

    public long getObjectSizeBytes() {
        return format.getObjectSizeBytes();
    }

    public int getBlockSizeBytes() {
        return format.getBlockSizeBytes();
    }

    public FILEDATAMODEL.OnDiskFormat.Extensions getExtensions() {
        return format.getExtensions();
    }

    /** The checksum kept per block; CHECKSUMS_DISABLED when the format names no method. */
    public Storage.FileVersionMetadata.CrcType getCrcType() {
        // Any crc method the format names maps to CRC-32C (iSCSI); the method's value itself is
        // not looked at.
        return format.hasCrcMethod()
            ? Storage.FileVersionMetadata.CrcType.CRC_32_ISCSI
            : Storage.FileVersionMetadata.CrcType.CHECKSUMS_DISABLED;
    }

    public boolean hasChecksums() {
        return getCrcType() != Storage.FileVersionMetadata.CrcType.CHECKSUMS_DISABLED;
    }

    /**
     * Whether reads must cover whole blocks: a block checksum can only be verified on the whole
     * block.
     */
    public boolean hasBlockFormat() {
        // Same answer as hasChecksums(): a format without checksums can be read at any offset.
        return hasChecksums();
    }

    public FILEDATAMODEL.OnDiskFormat getOnDiskFormat() {
        return format;
    }

    /**
     * Whether a file stored in this format can serve requests made for the other format: the
     * persistent format, object and block size and checksum method must agree.
     */
    public boolean isCompatibleWith(FILEDATAMODEL.OnDiskFormat other) {
        // Extensions are not compared, so formats that differ only there count as compatible.
        return format.getPersistentFormat() == other.getPersistentFormat()
            && format.getObjectSizeBytes() == other.getObjectSizeBytes()
            && format.getBlockSizeBytes() == other.getBlockSizeBytes()
            && format.getCrcMethod() == other.getCrcMethod();
    }

    /** Whether the block lengths are persisted with the block checksums (V3). */
    public boolean isFlagged() {
        // Only V3 persists block lengths; every other persistent format answers false.
        return getPersistentFormat() == FILEDATAMODEL.PersistentFormat.V3_METADATA_HEADER_4K_BLOCK_LENGTH;
    }

    @Override
    public String toString() {
        return format.toString();
    }
}
