package com.peldavik.metadata.accounting;

import com.peldavik.metadata.volume.VolumeStatistics;
import com.peldavik.proto.MRCDATAMODEL;

import java.util.Arrays;

/**
 * The usage accounted under one key of a volume (the volume itself, a user, group, device,
 * failure domain or external location): file and error counts, logical bytes, and physical and
 * allocated bytes per device class (HDD, SSD, NVMe). Changes are added as deltas, so a negative
 * part means more was taken off than was accounted.
 */
public class AccountingValue implements VolumeStatistics {

    public static final AccountingValue EMPTY = new AccountingValue(0, 0);
    public static final AccountingValue DEFAULT = EMPTY;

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

    private final long[] values;

    public AccountingValue(long fileCount) {
        this(fileCount, 0);
    }

    public AccountingValue(long fileCount, long errorCount) {
        this.values = new long[FIELDS];
        values[FILE_COUNT] = fileCount;
        values[ERROR_COUNT] = errorCount;
    }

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

    /** The sum of both values. */
    public static AccountingValue combine(AccountingValue a, AccountingValue b) {
        return a.add(b);
    }

    public AccountingValue add(AccountingValue other) {
        long[] sum = new long[FIELDS];
        for (int i = 0; i < FIELDS; i++) {
            sum[i] = values[i] + other.values[i];
        }
        return new AccountingValue(sum);
    }

    /** The value to add to take this one off again. */
    public AccountingValue negate() {
        long[] negated = new long[FIELDS];
        for (int i = 0; i < FIELDS; i++) {
            negated[i] = -values[i];
        }
        return new AccountingValue(negated);
    }

    /** Drops the error count, for the usage tables that count files without their errors. */
    public void resetErrorCount() {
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
