package com.peldavik.metadata.accounting;

import com.peldavik.metadata.FileType;
import com.peldavik.metadata.InodeMetadata;
import com.peldavik.metadata.volume.VolumeStatistics;
import com.peldavik.proto.ACCOUNTINGDATAMODEL;
import com.peldavik.proto.DBDATAMODEL;
import com.peldavik.proto.MRCDATAMODEL;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * The usage accounted under one key of a volume (the volume itself, a user, group, device,
 * failure domain or external location): file and error counts, logical bytes, and physical and
 * allocated bytes per device class (HDD, SSD, NVMe). Changes are added as deltas, so a negative
 * part means more was taken off than was accounted.
 */
public class AccountingValue implements VolumeStatistics {

    /**
     * Shared instances with all parts zero, DEFAULT the same object as EMPTY; resetErrorCount
     * changes values in place, so never call it on them.
     */
    public static final AccountingValue EMPTY = new AccountingValue(0, 0);
    public static final AccountingValue DEFAULT = EMPTY;

    /**
     * Slots of values. Physical and allocated bytes each need HDD, SSD and NVMe adjacent in that
     * order, since addBlocks adds the device class number to the HDD slot; DELTA_TYPES must list
     * the same order and FIELDS the count.
     */
    private static final int FILE_COUNT = 0;
    private static final int ERROR_COUNT = 1;
    private static final int LOGICAL_BYTES = 2;
    private static final int HDD_PHYSICAL_BYTES = 3;
    private static final int SSD_PHYSICAL_BYTES = 4;
    private static final int NVME_PHYSICAL_BYTES = 5;
    private static final int HDD_ALLOCATED_BYTES = 6;
    private static final int SSD_ALLOCATED_BYTES = 7;
    private static final int NVME_ALLOCATED_BYTES = 8;
    private static final int FIELDS = 9;

    /** The annotation type that carries each part's delta in the log, indexed as the parts. */
    private static final AnnotationType[] DELTA_TYPES = {
            AnnotationType.VOLUME_FILE_COUNT_DELTA,
            AnnotationType.VOLUME_FILES_WITH_ERRORS_COUNT_DELTA,
            AnnotationType.LOGICAL_VOLUME_SIZE_DELTA,
            AnnotationType.HDD_PHYSICAL_VOLUME_SIZE_DELTA,
            AnnotationType.SSD_PHYSICAL_VOLUME_SIZE_DELTA,
            AnnotationType.NVME_PHYSICAL_VOLUME_SIZE_DELTA,
            AnnotationType.HDD_ALLOCATED_VOLUME_SIZE_DELTA,
            AnnotationType.SSD_ALLOCATED_VOLUME_SIZE_DELTA,
            AnnotationType.NVME_ALLOCATED_VOLUME_SIZE_DELTA
    };

    /**
     * Changed only by resetErrorCount; add, negate and the factories always build a new array.
     */
    private final long[] values;

    public AccountingValue(long fileCount) {
        this(fileCount, 0);
    }

    public AccountingValue(long fileCount, long errorCount) {
        this.values = new long[FIELDS];
        values[FILE_COUNT] = fileCount;
        values[ERROR_COUNT] = errorCount;
    }

    /**
     * Keeps the given array, not a copy; every caller here passes a freshly built one.
     */
    private AccountingValue(long[] values) {
        this.values = values;
    }

    /** One external file of the stub's size on its external location. */
    public static AccountingValue forStub(MRCDATAMODEL.RemoteFileStub stub) {
        long[] values = new long[FIELDS];
        values[FILE_COUNT] = 1;
        values[LOGICAL_BYTES] = stub.getExternalFileSize();
        return new AccountingValue(values);
    }

    /** One inode (file, directory or special file) without errors. */
    public static AccountingValue forInode(InodeMetadata inode) {
        return forInode(inode, false);
    }

    /**
     * One inode: file count 1 (error count 1 if inError); a file adds its size as logical bytes and
     * its allocated size records as physical and allocated bytes of their device classes.
     */
    public static AccountingValue forInode(InodeMetadata inode, boolean inError) {
        long[] values = new long[FIELDS];
        values[FILE_COUNT] = 1;
        values[ERROR_COUNT] = inError ? 1 : 0;
        // Only regular files carry bytes; a directory or special file adds just its file and error
        // count.
        if (inode.getFileType() == FileType.FILE) {
            addBlocks(values, inode.getSize(), inode.getAllocatedSizeRecords(), 1);
        }
        return new AccountingValue(values);
    }

    /**
     * Takes off a file of the given size and allocated size records (file count -1), e.g. its state
     * before an update: combined with forInode of its new state it leaves the change alone.
     */
    public static AccountingValue forBlocks(long size, Collection allocatedSizeRecords) {
        long[] values = new long[FIELDS];
        // File count -1 so that forBlocks of the old state plus forInode of the new keeps the
        // count: a file growing from 100 to 150 bytes gives files 0, logical +50.
        values[FILE_COUNT] = -1;
        addBlocks(values, size, allocatedSizeRecords, -1);
        return new AccountingValue(values);
    }

    private static void addBlocks(long[] values, long size, Collection allocatedSizeRecords, long scale) {
        values[LOGICAL_BYTES] += scale * size;
        // With no records the logical size is still accounted; only the physical and allocated
        // parts stay zero.
        if (allocatedSizeRecords == null) {
            return;
        }
        for (MRCDATAMODEL.SystemAttributes.AllocatedSizeRecord record
                : (Collection<MRCDATAMODEL.SystemAttributes.AllocatedSizeRecord>) allocatedSizeRecords) {
            // The enum number is the offset from the HDD slot, so it must be 0 for HDD, 1 for SSD
            // and 2 for NVMe: an SSD record of 4096 physical bytes adds scale times 4096 to slot
            // 4.
            int deviceClass = record.getDeviceClass().getNumber();
            values[HDD_PHYSICAL_BYTES + deviceClass] += scale * record.getPhysicalSizeInBytes();
            values[HDD_ALLOCATED_BYTES + deviceClass] += scale * record.getAllocatedSizeInBytes();
        }
    }

    /**
     * The usage delta a record of the usage index carries in its annotations, null if it carries
     * none.
     */
    public static AccountingValue fromEntries(Collection annotations) {
        // Stays null until a delta annotation appears, so a record carrying only other
        // annotations, such as the operation ones, yields null.
        long[] values = null;
        for (DBDATAMODEL.Record.RecordAnnotation annotation
                : (Collection<DBDATAMODEL.Record.RecordAnnotation>) annotations) {
            AnnotationType type = AnnotationType.forNumber(annotation.getType());
            for (int i = 0; i < FIELDS; i++) {
                if (DELTA_TYPES[i] == type) {
                    if (values == null) {
                        values = new long[FIELDS];
                    }
                    // Several annotations of one type add up, e.g. +10 and -3 give 7.
                    values[i] += annotation.getLongValue();
                }
            }
        }
        return values == null ? null : new AccountingValue(values);
    }

    /** This value as the delta annotations of a usage index record (its non-zero parts). */
    List<DBDATAMODEL.Record.RecordAnnotation> toAnnotations() {
        List<DBDATAMODEL.Record.RecordAnnotation> annotations = new ArrayList<>();
        for (int i = 0; i < FIELDS; i++) {
            // Zero parts are left out and read back as zero; an all-zero value writes no
            // annotation at all, which fromEntries reads back as null.
            if (values[i] != 0) {
                annotations.add(AnnotationDelta.toAnnotation(DELTA_TYPES[i], values[i]));
            }
        }
        return annotations;
    }

    /** The stored form of a usage index value. */
    ACCOUNTINGDATAMODEL.Usage toUsage() {
        return ACCOUNTINGDATAMODEL.Usage.newBuilder()
                .setFileCount(values[FILE_COUNT])
                .setErrorCount(values[ERROR_COUNT])
                .setLogicalBytes(values[LOGICAL_BYTES])
                .setHddPhysicalBytes(values[HDD_PHYSICAL_BYTES])
                .setSsdPhysicalBytes(values[SSD_PHYSICAL_BYTES])
                .setNvmePhysicalBytes(values[NVME_PHYSICAL_BYTES])
                .setHddAllocatedBytes(values[HDD_ALLOCATED_BYTES])
                .setSsdAllocatedBytes(values[SSD_ALLOCATED_BYTES])
                .setNvmeAllocatedBytes(values[NVME_ALLOCATED_BYTES])
                .build();
    }

    static AccountingValue fromUsage(ACCOUNTINGDATAMODEL.Usage usage) {
        long[] values = new long[FIELDS];
        values[FILE_COUNT] = usage.getFileCount();
        values[ERROR_COUNT] = usage.getErrorCount();
        values[LOGICAL_BYTES] = usage.getLogicalBytes();
        values[HDD_PHYSICAL_BYTES] = usage.getHddPhysicalBytes();
        values[SSD_PHYSICAL_BYTES] = usage.getSsdPhysicalBytes();
        values[NVME_PHYSICAL_BYTES] = usage.getNvmePhysicalBytes();
        values[HDD_ALLOCATED_BYTES] = usage.getHddAllocatedBytes();
        values[SSD_ALLOCATED_BYTES] = usage.getSsdAllocatedBytes();
        values[NVME_ALLOCATED_BYTES] = usage.getNvmeAllocatedBytes();
        return new AccountingValue(values);
    }

    /** The sum of both values. */
    public static AccountingValue combine(AccountingValue a, AccountingValue b) {
        // Neither argument is changed.
        return a.add(b);
    }

    public AccountingValue add(AccountingValue other) {
        long[] sum = new long[FIELDS];
        for (int i = 0; i < FIELDS; i++) {
            // Long sums wrap silently on overflow.
            sum[i] = values[i] + other.values[i];
        }
        return new AccountingValue(sum);
    }

    /** The value to add to take this one off again. */
    public AccountingValue negate() {
        long[] negated = new long[FIELDS];
        for (int i = 0; i < FIELDS; i++) {
            // Long.MIN_VALUE negates to itself.
            negated[i] = -values[i];
        }
        return new AccountingValue(negated);
    }

    /** Drops the error count, for the usage tables that count files without their errors. */
    public void resetErrorCount() {
        // Changes this value in place, unlike add and negate, which return new values.
        values[ERROR_COUNT] = 0;
    }

    public boolean isEmpty() {
        for (long value : values) {
            if (value != 0) {
                return false;
            }
        }
        return true;
    }

    @Override
    public long getFileCount() {
        return values[FILE_COUNT];
    }

    @Override
    public long getErrorCount() {
        return values[ERROR_COUNT];
    }

    /** Logical bytes. */
    @Override
    public long getDirectoryCount() {
        return values[LOGICAL_BYTES];
    }

    /** Physical bytes on HDD. */
    @Override
    public long getSpecialFileCount() {
        return values[HDD_PHYSICAL_BYTES];
    }

    /** Physical bytes on SSD. */
    @Override
    public long getReplicaCount() {
        return values[SSD_PHYSICAL_BYTES];
    }

    /** Physical bytes on NVMe. */
    @Override
    public long getTreeVersion() {
        return values[NVME_PHYSICAL_BYTES];
    }

    /** Allocated bytes on HDD. */
    @Override
    public long getUnlinkedFileCount() {
        return values[HDD_ALLOCATED_BYTES];
    }

    /** Allocated bytes on SSD. */
    @Override
    public long getSegmentCount() {
        return values[SSD_ALLOCATED_BYTES];
    }

    /** Allocated bytes on NVMe. */
    @Override
    public long getCurrentSnapshotVersion() {
        return values[NVME_ALLOCATED_BYTES];
    }

    /** True if a part has gone negative. */
    @Override
    public boolean isIsolated() {
        for (long value : values) {
            if (value < 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean equals(Object other) {
        // Equal only when all nine parts match.
        return other instanceof AccountingValue && Arrays.equals(values, ((AccountingValue) other).values);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(values);
    }

    @Override
    public String toString() {
        return "files=" + values[FILE_COUNT] + " errors=" + values[ERROR_COUNT] + " logical=" + values[LOGICAL_BYTES]
                + " physical(hdd/ssd/nvme)=" + values[HDD_PHYSICAL_BYTES] + "/" + values[SSD_PHYSICAL_BYTES] + "/"
                + values[NVME_PHYSICAL_BYTES] + " allocated(hdd/ssd/nvme)=" + values[HDD_ALLOCATED_BYTES] + "/"
                + values[SSD_ALLOCATED_BYTES] + "/" + values[NVME_ALLOCATED_BYTES];
    }
}
