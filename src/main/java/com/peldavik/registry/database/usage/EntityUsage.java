/*
 * Keeps running usage counters for one entity and turns every change into a UsageDelta so that
 * aggregate totals can be moved by the same amounts. load fills an empty entity from a stored
 * record and returns the full values as the delta. applyVolumeUsage takes absolute per-volume
 * reports, overwrites the counters and returns the difference, or null when nothing moved. Taking
 * an entity out is done by calling negate for the delta and then clear, which returns nothing.
 * toProto builds the outgoing usage message, toUsageBuilder builds the stored record without the
 * volume count, and toString prints the non-zero counters.
 */
package com.peldavik.registry.database.usage;

import com.peldavik.proto.ACCOUNTING;
import com.peldavik.proto.ACCOUNTINGDATAMODEL;
import com.peldavik.proto.MRCMANAGEMENT;
import com.google.protobuf.ByteString;
import com.peldavik.proto.ACCOUNTINGDATAMODEL.Usage.Builder;
import com.peldavik.registry.usage.FileCountStats;
import com.peldavik.util.UnitFormatter;

import java.util.function.Function;

/**
 * Running usage totals for one entity; a null identifier marks the total rather than a per-entity
 * record. Fields are volatile so readers see single values, but the updates are plain
 * read-modify-write without locking.
 */
public class EntityUsage implements FileCountStats {
    /**
     * Shared mapping function so map.computeIfAbsent can create an empty usage for a missing key.
     */
    static final Function<ByteString, EntityUsage> FACTORY = new EntityUsageFactory();

    /**
     * Set once by the constructor. When it is null, hasNoIdentifier is true, which changes how
     * applyVolumeUsage moves the volume count, and toString prints an empty name.
     */
    final ByteString identifier;

    /**
     * This is the only int counter; toString widens it to long. A call to applyVolumeUsage changes
     * it by at most one, and for a null-identifier entity that call only ever raises it.
     */
    volatile int volumeCount;
    volatile long fileCount;
    volatile long errorCount;
    volatile long directoryCount;
    volatile long specialFilesCount;
    volatile long deleteAfterRetentionFileCount;
    volatile long logicalBytes;
    volatile long hddPhysicalBytes;
    volatile long hddAllocatedBytes;
    volatile long ssdPhysicalBytes;
    volatile long ssdAllocatedBytes;
    volatile long nvmePhysicalBytes;
    volatile long nvmeAllocatedBytes;

    /**
     * Every counter starts at zero, so isEmpty is true until load or applyVolumeUsage stores
     * something.
     */
    EntityUsage(ByteString identifier) {
        this.identifier = identifier;
    }

    @Override
    public ByteString getIdentifier() {
        return identifier;
    }

    @Override
    public int getVolumeCount() {
        return volumeCount;
    }

    @Override
    public long getFileCount() {
        return fileCount;
    }

    @Override
    public long getErrorCount() {
        return this.errorCount;
    }

    @Override
    public long getDirectoryCount() {
        return this.directoryCount;
    }

    @Override
    public long getSpecialFilesCount() {
        return this.specialFilesCount;
    }

    @Override
    public long getDeleteAfterRetentionFileCount() {
        return this.deleteAfterRetentionFileCount;
    }

    @Override
    public long getLogicalBytes() {
        return this.logicalBytes;
    }

    @Override
    public long getHddPhysicalBytes() {
        return this.hddPhysicalBytes;
    }

    @Override
    public long getHddAllocatedBytes() {
        return this.hddAllocatedBytes;
    }

    @Override
    public long getSsdPhysicalBytes() {
        return this.ssdPhysicalBytes;
    }

    @Override
    public long getSsdAllocatedBytes() {
        return this.ssdAllocatedBytes;
    }

    @Override
    public long getNvmePhysicalBytes() {
        return nvmePhysicalBytes;
    }

    @Override
    public long getNvmeAllocatedBytes() {
        return nvmeAllocatedBytes;
    }

    @Override
    public ACCOUNTING.Usage toProto() {
        // Unlike toUsageBuilder, this includes the volume count and sets zero values too.
        // errorCount goes into the FileWithErrorCount field. Fields are read one at a time, so a
        // concurrent update can mix old and new values in one message.
        return ACCOUNTING.Usage.newBuilder().setVolumeCount(this.volumeCount)
                .setFileCount(this.fileCount).setFileWithErrorCount(this.errorCount)
                .setDirectoryCount(this.directoryCount).setSpecialFilesCount(this.specialFilesCount)
                .setDeleteAfterRetentionFileCount(this.deleteAfterRetentionFileCount)
                .setLogicalBytes(this.logicalBytes).setHddPhysicalBytes(this.hddPhysicalBytes)
                .setHddAllocatedBytes(this.hddAllocatedBytes)
                .setSsdPhysicalBytes(this.ssdPhysicalBytes)
                .setSsdAllocatedBytes(this.ssdAllocatedBytes)
                .setNvmePhysicalBytes(this.nvmePhysicalBytes)
                .setNvmeAllocatedBytes(this.nvmeAllocatedBytes).build();
    }

    /*
     * Should only be used to load initial values.
     */
    UsageDelta load(ACCOUNTINGDATAMODEL.Usage usage) {
        // Loading overwrites rather than adds, so the entity must be empty first or earlier totals
        // would be lost.
        assert isEmpty() : "Entity not cleared before loading: " + identifier.toStringUtf8();

        // A loaded entity always counts as one volume, even when usage is null and every other
        // counter stays zero.
        this.volumeCount = 1;
        // With a null usage, every counter except volumeCount stays at the zero that the emptiness
        // assert required.
        if (usage != null) {
            // These checks only run with assertions enabled; otherwise a negative stored value is
            // copied as it is.
            assert (usage.getFileCount() >= 0);
            this.fileCount = usage.getFileCount();
            assert (usage.getErrorCount() >= 0);
            this.errorCount = usage.getErrorCount();
            assert (usage.getDirectoryCount() >= 0);
            this.directoryCount = usage.getDirectoryCount();
            assert (usage.getSpecialFilesCount() >= 0);
            this.specialFilesCount = usage.getSpecialFilesCount();
            assert (usage.getDeleteAfterRetentionFileCount() >= 0);
            this.deleteAfterRetentionFileCount = usage.getDeleteAfterRetentionFileCount();
            assert (usage.getLogicalBytes() >= 0);
            this.logicalBytes = usage.getLogicalBytes();
            assert (usage.getHddPhysicalBytes() >= 0);
            this.hddPhysicalBytes = usage.getHddPhysicalBytes();
            assert (usage.getHddAllocatedBytes() >= 0);
            this.hddAllocatedBytes = usage.getHddAllocatedBytes();
            assert (usage.getSsdPhysicalBytes() >= 0);
            this.ssdPhysicalBytes = usage.getSsdPhysicalBytes();
            assert (usage.getSsdAllocatedBytes() >= 0);
            this.ssdAllocatedBytes = usage.getSsdAllocatedBytes();
            assert (usage.getNvmePhysicalBytes() >= 0);
            this.nvmePhysicalBytes = usage.getNvmePhysicalBytes();
            assert (usage.getNvmeAllocatedBytes() >= 0);
            this.nvmeAllocatedBytes = usage.getNvmeAllocatedBytes();
        }
        // Returns the full loaded values as a delta from zero, so it can be added to aggregate
        // totals.
        return new UsageDelta(identifier, volumeCount, fileCount, errorCount, directoryCount,
                specialFilesCount, deleteAfterRetentionFileCount, logicalBytes, hddPhysicalBytes,
                hddAllocatedBytes, ssdPhysicalBytes, ssdAllocatedBytes, nvmePhysicalBytes,
                nvmeAllocatedBytes);
    }

    /**
     * The delete-after-retention count is not checked here, so a volume with only that counter set
     * counts as zero usage.
     */
    private static boolean isZeroUsage(MRCMANAGEMENT.VolumeUsage.Usage usage) {
        // Example: a report of 0 files and 0 bytes but 3 delete-after-retention files returns
        // true, so an entity with an identifier can lose its volume while still holding that
        // counter.
        return usage.getFileCount() == 0
                && usage.getErrorCount() == 0
                && usage.getDirectoryCount() == 0
                && usage.getSpecialFilesCount() == 0
                && usage.getLogicalBytes() == 0
                && usage.getHddPhysicalBytes() == 0
                && usage.getHddAllocatedBytes() == 0
                && usage.getSsdPhysicalBytes() == 0
                && usage.getSsdAllocatedBytes() == 0
                && usage.getNvmePhysicalBytes() == 0
                && usage.getNvmeAllocatedBytes() == 0;
    }

    /**
     * Replaces the stored values with the reported absolutes and returns the change, or null when
     * nothing changed. Example: stored 10 files, report 7, gives a delta of -3 and leaves 7.
     */
    /**
     * The same counters as stored in the registry's accounting records; a null usage counts as
     * zero usage.
     */
    UsageDelta applyVolumeUsage(ACCOUNTINGDATAMODEL.Usage usage) {
        // The default instance returns 0 from every getter, so a null report acts as an all-zero
        // report. It can zero every counter and, for an entity with an identifier, drop its
        // volume.
        if (usage == null) {
            usage = ACCOUNTINGDATAMODEL.Usage.getDefaultInstance();
        }
        // Each of the twelve counters is copied across by name. The volume count is in neither
        // message and is decided by the other overload.
        return applyVolumeUsage(MRCMANAGEMENT.VolumeUsage.Usage.newBuilder()
                .setFileCount(usage.getFileCount())
                .setErrorCount(usage.getErrorCount())
                .setLogicalBytes(usage.getLogicalBytes())
                .setHddPhysicalBytes(usage.getHddPhysicalBytes())
                .setSsdPhysicalBytes(usage.getSsdPhysicalBytes())
                .setNvmePhysicalBytes(usage.getNvmePhysicalBytes())
                .setHddAllocatedBytes(usage.getHddAllocatedBytes())
                .setSsdAllocatedBytes(usage.getSsdAllocatedBytes())
                .setNvmeAllocatedBytes(usage.getNvmeAllocatedBytes())
                .setDirectoryCount(usage.getDirectoryCount())
                .setSpecialFilesCount(usage.getSpecialFilesCount())
                .setDeleteAfterRetentionFileCount(usage.getDeleteAfterRetentionFileCount())
                .build());
    }

    /**
     * Example: an empty entity with an identifier gets a report of 10 files and 2048 logical
     * bytes, so volume goes to 1 and the delta is +1 volume, +10 files, +2048 bytes. A later
     * report of 7 files and 2048 bytes gives a delta of -3 files only.
     */
    UsageDelta applyVolumeUsage(MRCMANAGEMENT.VolumeUsage.Usage usage) {
        // The volume decision has to come before the counters are overwritten, because isEmpty
        // reads the old values.
        int deltaVolumeCount = 0;
        // Volume count moves from 0 to 1 when an empty entity gets its first non-zero report; a
        // null-identifier entity counts on any report.
        if (isEmpty()) {
            // Example: an empty null-identifier entity that gets an all-zero report still moves to
            // volume 1, with a delta of +1 volume and nothing else.
            if (hasNoIdentifier() || !isZeroUsage(usage)) {
                deltaVolumeCount = 1;
            }
        } else {
            // An entity with an identifier drops its volume once a report shows zero usage.
            if (!hasNoIdentifier() && this.volumeCount > 0 && isZeroUsage(usage)) {
                // The volumeCount > 0 check keeps the count from going below zero when an entity
                // with volume 0 still holds a non-zero counter and gets another zero report.
                deltaVolumeCount = -1;
            }
        }
        this.volumeCount += deltaVolumeCount;

        // Each delta is the reported value minus the stored one, read before the overwrite.
        // Example: stored logical bytes 4096 and a report of 1024 give -3072.
        long deltaFileCount = usage.getFileCount() - this.fileCount;
        this.fileCount = usage.getFileCount();
        long deltaErrorCount = usage.getErrorCount() - this.errorCount;
        this.errorCount = usage.getErrorCount();
        long deltaDirectoryCount = usage.getDirectoryCount() - this.directoryCount;
        this.directoryCount = usage.getDirectoryCount();
        long deltaSpecialFilesCount = usage.getSpecialFilesCount() - this.specialFilesCount;
        this.specialFilesCount = usage.getSpecialFilesCount();
        long deltaDeleteAfterRetentionFileCount = usage.getDeleteAfterRetentionFileCount()
                - this.deleteAfterRetentionFileCount;
        this.deleteAfterRetentionFileCount = usage.getDeleteAfterRetentionFileCount();
        long deltaLogicalBytes = usage.getLogicalBytes() - this.logicalBytes;
        this.logicalBytes = usage.getLogicalBytes();
        long deltaHddPhysicalBytes = usage.getHddPhysicalBytes() - this.hddPhysicalBytes;
        this.hddPhysicalBytes = usage.getHddPhysicalBytes();
        long deltaHddAllocatedBytes = usage.getHddAllocatedBytes() - this.hddAllocatedBytes;
        this.hddAllocatedBytes = usage.getHddAllocatedBytes();
        long deltaSsdPhysicalBytes = usage.getSsdPhysicalBytes() - this.ssdPhysicalBytes;
        this.ssdPhysicalBytes = usage.getSsdPhysicalBytes();
        long deltaSsdAllocatedBytes = usage.getSsdAllocatedBytes() - this.ssdAllocatedBytes;
        this.ssdAllocatedBytes = usage.getSsdAllocatedBytes();
        long deltaNvmePhysicalBytes = usage.getNvmePhysicalBytes() - this.nvmePhysicalBytes;
        this.nvmePhysicalBytes = usage.getNvmePhysicalBytes();
        long deltaNvmeAllocatedBytes = usage.getNvmeAllocatedBytes() - this.nvmeAllocatedBytes;
        this.nvmeAllocatedBytes = usage.getNvmeAllocatedBytes();

        // All thirteen deltas must be zero for the null result; a change in the volume count alone
        // is enough to return a delta.
        if (deltaVolumeCount == 0 && deltaFileCount == 0 && deltaErrorCount == 0
                && deltaDirectoryCount == 0 && deltaSpecialFilesCount == 0
                && deltaDeleteAfterRetentionFileCount == 0 && deltaLogicalBytes == 0
                && deltaHddPhysicalBytes == 0 && deltaHddAllocatedBytes == 0
                && deltaSsdPhysicalBytes == 0 && deltaSsdAllocatedBytes == 0
                && deltaNvmePhysicalBytes == 0 && deltaNvmeAllocatedBytes == 0) {
            return null;
        }
        // The delta carries this entity's identifier, which is null for the total entity.
        return new UsageDelta(identifier, deltaVolumeCount, deltaFileCount, deltaErrorCount,
                deltaDirectoryCount, deltaSpecialFilesCount, deltaDeleteAfterRetentionFileCount,
                deltaLogicalBytes, deltaHddPhysicalBytes, deltaHddAllocatedBytes,
                deltaSsdPhysicalBytes, deltaSsdAllocatedBytes, deltaNvmePhysicalBytes,
                deltaNvmeAllocatedBytes);
    }

    /**
     * Delta that cancels every counter, used to take this entity's share out of totals.
     */
    UsageDelta negate() {
        // Values are read field by field at call time. Example: volume 1, files 10 and logical
        // bytes 4096 give -1, -10 and -4096.
        return new UsageDelta(identifier, -volumeCount, -fileCount, -errorCount, -directoryCount,
                -specialFilesCount, -deleteAfterRetentionFileCount, -logicalBytes, -hddPhysicalBytes,
                -hddAllocatedBytes, -ssdPhysicalBytes, -ssdAllocatedBytes, -nvmePhysicalBytes,
                -nvmeAllocatedBytes);
    }

    /**
     * The identifier is kept and no delta is returned, so the amounts being removed can only be
     * had from negate called before this. load asserts that this state holds first.
     */
    void clear() {
        this.volumeCount = 0;
        this.fileCount = 0;
        this.errorCount = 0;
        this.directoryCount = 0;
        this.specialFilesCount = 0;
        this.deleteAfterRetentionFileCount = 0;
        this.logicalBytes = 0;
        this.hddPhysicalBytes = 0;
        this.hddAllocatedBytes = 0;
        this.ssdPhysicalBytes = 0;
        this.ssdAllocatedBytes = 0;
        this.nvmePhysicalBytes = 0;
        this.nvmeAllocatedBytes = 0;
    }

    /**
     * volumeCount is part of the check. An entity after load(null) has volume 1 and all other
     * counters zero, and it is not empty.
     */
    boolean isEmpty() {
        return this.volumeCount == 0 && this.fileCount == 0 && this.errorCount == 0
                && this.directoryCount == 0 && this.specialFilesCount == 0
                && this.deleteAfterRetentionFileCount == 0 && this.logicalBytes == 0
                && this.hddPhysicalBytes == 0 && this.hddAllocatedBytes == 0
                && this.ssdPhysicalBytes == 0 && this.ssdAllocatedBytes == 0
                && this.nvmePhysicalBytes == 0 && this.nvmeAllocatedBytes == 0;
    }

    /**
     * A null identifier marks the total entity, and applyVolumeUsage counts its volume on any
     * report while never lowering it.
     */
    boolean hasNoIdentifier() {
        return identifier == null;
    }

    /**
     * Only positive counters are set, leaving zero ones unset in the stored proto; the volume
     * count is never written.
     */
    ACCOUNTINGDATAMODEL.Usage.Builder toUsageBuilder() {
        // A counter that is zero or negative is left unset and reads back as 0. Example: 5 files
        // and 0 logical bytes produce a builder with only the file count set.
        ACCOUNTINGDATAMODEL.Usage.Builder builder = ACCOUNTINGDATAMODEL.Usage.newBuilder();
        if (this.fileCount > 0) {
            builder.setFileCount(fileCount);
        }
        if (this.errorCount > 0) {
            builder.setErrorCount(this.errorCount);
        }
        if (this.directoryCount > 0) {
            builder.setDirectoryCount(this.directoryCount);
        }
        if (this.specialFilesCount > 0) {
            builder.setSpecialFilesCount(this.specialFilesCount);
        }

        if (this.deleteAfterRetentionFileCount > 0) {
            builder.setDeleteAfterRetentionFileCount(this.deleteAfterRetentionFileCount);
        }

        if (this.logicalBytes > 0) {
            builder.setLogicalBytes(logicalBytes);
        }
        if (this.hddPhysicalBytes > 0) {
            builder.setHddPhysicalBytes(this.hddPhysicalBytes);
        }
        if (this.hddAllocatedBytes > 0) {
            builder.setHddAllocatedBytes(this.hddAllocatedBytes);
        }
        if (this.ssdPhysicalBytes > 0) {
            builder.setSsdPhysicalBytes(this.ssdPhysicalBytes);
        }
        if (this.ssdAllocatedBytes > 0) {
            builder.setSsdAllocatedBytes(this.ssdAllocatedBytes);
        }
        if (this.nvmePhysicalBytes > 0) {
            builder.setNvmePhysicalBytes(this.nvmePhysicalBytes);
        }
        if (this.nvmeAllocatedBytes > 0) {
            builder.setNvmeAllocatedBytes(this.nvmeAllocatedBytes);
        }
        return builder;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        // A null identifier prints as an empty entity name, with a trailing space and newline
        // either way.
        builder.append("Entity: " + (identifier == null ? "" : identifier.toStringUtf8()) + " \n");

        // Reads each volatile field once so the emptiness check and the printed lines agree even
        // under concurrent updates.
        final long volumeCount;
        final long fileCount;
        final long errorCount;
        final long directoryCount;
        final long specialFilesCount;
        final long deleteAfterRetentionFileCount;
        final long logicalBytes;
        final long hddPhysicalBytes;
        final long hddAllocatedBytes;
        final long ssdPhysicalBytes;
        final long ssdAllocatedBytes;
        final long nvmePhysicalBytes;
        final long nvmeAllocatedBytes;

        // Every field is read here once, and every later check and printed value uses these
        // locals.
        volumeCount = this.volumeCount;
        fileCount = this.fileCount;
        errorCount = this.errorCount;
        directoryCount = this.directoryCount;
        specialFilesCount = this.specialFilesCount;
        deleteAfterRetentionFileCount = this.deleteAfterRetentionFileCount;
        logicalBytes = this.logicalBytes;
        hddPhysicalBytes = this.hddPhysicalBytes;
        hddAllocatedBytes = this.hddAllocatedBytes;
        ssdPhysicalBytes = this.ssdPhysicalBytes;
        ssdAllocatedBytes = this.ssdAllocatedBytes;
        nvmePhysicalBytes = this.nvmePhysicalBytes;
        nvmeAllocatedBytes = this.nvmeAllocatedBytes;

        // This is the same test as isEmpty, but on the local copies, so the printed output cannot
        // contradict itself.
        if ((volumeCount == 0) && (fileCount == 0) && (errorCount == 0) && (directoryCount == 0)
                && (specialFilesCount == 0) && (deleteAfterRetentionFileCount == 0)
                && (logicalBytes == 0) && (hddPhysicalBytes == 0) && (hddAllocatedBytes == 0)
                && (ssdPhysicalBytes == 0) && (ssdAllocatedBytes == 0)
                && (nvmePhysicalBytes == 0) && (nvmeAllocatedBytes == 0)) {
            builder.append("EMPTY\n");
            return builder.toString();
        }
        // Only non-zero counters get a line, and negative values are printed as well. Within each
        // storage tier, allocated bytes come before physical bytes, which is the reverse of the
        // field order.
        if (volumeCount != 0) {
            builder.append("Volume Count: " + volumeCount + "\n");
        }
        if (fileCount != 0) {
            builder.append("File Count: " + fileCount + "\n");
        }
        if (errorCount != 0) {
            builder.append("Error Count: " + errorCount + "\n");
        }
        if (directoryCount != 0) {
            builder.append("Directory Count: " + directoryCount + "\n");
        }
        if (specialFilesCount != 0) {
            builder.append("Special File Count: " + specialFilesCount + "\n");
        }

        if (deleteAfterRetentionFileCount != 0) {
            builder.append("Delete After Retention File Count: " + deleteAfterRetentionFileCount + "\n");
        }
        if (logicalBytes != 0) {
            // The byte counts go through UnitFormatter.formatBinaryBytes, while the counts above
            // are printed as raw numbers.
            builder.append("Logical Size: " + UnitFormatter.formatBinaryBytes(logicalBytes) + "\n");
        }
        if (hddAllocatedBytes != 0) {
            builder.append("HDD Allocated: " + UnitFormatter.formatBinaryBytes(hddAllocatedBytes) + "\n");
        }
        if (hddPhysicalBytes != 0) {
            builder.append("HDD Physical: " + UnitFormatter.formatBinaryBytes(hddPhysicalBytes) + "\n");
        }
        if (ssdAllocatedBytes != 0) {
            builder.append("SSD Allocated: " + UnitFormatter.formatBinaryBytes(ssdAllocatedBytes) + "\n");
        }
        if (ssdPhysicalBytes != 0) {
            builder.append("SSD Physical: " + UnitFormatter.formatBinaryBytes(ssdPhysicalBytes) + "\n");
        }
        if (nvmeAllocatedBytes != 0) {
            builder.append("NVME Allocated: " + UnitFormatter.formatBinaryBytes(nvmeAllocatedBytes) + "\n");
        }
        if (nvmePhysicalBytes != 0) {
            builder.append("NVME Physical: " + UnitFormatter.formatBinaryBytes(nvmePhysicalBytes) + "\n");
        }

        return builder.toString();
    }
}
