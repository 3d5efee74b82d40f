/*
 * Presents a fixed pair of HDD and SSD physical byte totals as file-count statistics for the
 * system entity, so they can be read through the same FileCountStats interface as per-entity
 * usage.
 */
package com.peldavik.registry.database.usage;

import com.peldavik.proto.ACCOUNTING;
import com.google.protobuf.ByteString;
import com.peldavik.proto.ACCOUNTING.Usage;
import com.peldavik.registry.usage.FileCountStats;

/**
 * Usage stats of the system entity with only HDD and SSD physical bytes set.
 */
class FixedUsage implements FileCountStats {
    final SystemStats owner;
    private final long hddPhysicalBytes;
    private final long ssdPhysicalBytes;

    FixedUsage(SystemStats owner, long hddPhysicalBytes, long ssdPhysicalBytes) {
        this.owner = owner;
        this.hddPhysicalBytes = hddPhysicalBytes;
        this.ssdPhysicalBytes = ssdPhysicalBytes;
    }

    @Override
    public ByteString getIdentifier() {
        // The identifier comes from the shared system entity in QuotaRegistry rather than from any
        // constructor argument.
        return QuotaRegistry.systemEntity.getIdentifierBytes();
    }

    @Override
    public long getHddPhysicalBytes() {
        return hddPhysicalBytes;
    }

    @Override
    public long getSsdPhysicalBytes() {
        return ssdPhysicalBytes;
    }

    /**
     * Every counter other than the two physical byte totals reports zero, including allocated and
     * NVMe bytes.
     */
    @Override
    public int getVolumeCount() {
        return 0;
    }

    @Override
    public long getFileCount() {
        return 0;
    }

    @Override
    public long getErrorCount() {
        return 0;
    }

    @Override
    public long getDirectoryCount() {
        return 0;
    }

    @Override
    public long getSpecialFilesCount() {
        return 0;
    }

    @Override
    public long getDeleteAfterRetentionFileCount() {
        return 0;
    }

    @Override
    public long getLogicalBytes() {
        return 0;
    }

    @Override
    public long getHddAllocatedBytes() {
        return 0;
    }

    @Override
    public long getSsdAllocatedBytes() {
        return 0;
    }

    @Override
    public long getNvmePhysicalBytes() {
        return 0;
    }

    @Override
    public long getNvmeAllocatedBytes() {
        return 0;
    }

    /**
     * Serialization is unsupported and throws, so callers must not convert this stats object to a
     * Usage proto.
     */
    @Override
    public ACCOUNTING.Usage toProto() {
        throw new UnsupportedOperationException();
    }
}
