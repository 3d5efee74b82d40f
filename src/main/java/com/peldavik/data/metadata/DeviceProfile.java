/*
 * Holds the fixed cost, throughput, token and timeout figures of one class of storage device and
 * turns them into time estimates and token counts. The constructor is package-private, so profiles
 * are built only within this package. The background token ratio, minimum work time, delete cost
 * and long-running stall limit are read from DeviceProfiles on each call rather than stored in the
 * profile.
 */
package com.peldavik.data.metadata;

import com.peldavik.data.dispatch.ExecutionPriority;
import com.peldavik.proto.DIRREGISTRY;
import com.peldavik.proto.GlobalTypes;

public class DeviceProfile {
    private final DIRREGISTRY.DeviceHardwareType hardwareType;
    private final GlobalTypes.DeviceClass deviceClass;
    private final double baseCostMillis;
    private final double readBytesPerMillis;
    private final double writeBytesPerMillis;
    private final long timeoutNanos;
    private final int executorCores;
    private final String metricQualifier;
    private final int numTokens;
    private final int scrubChunkSize;

    DeviceProfile(DIRREGISTRY.DeviceHardwareType hardwareType,
                  GlobalTypes.DeviceClass deviceClass,
                  double baseCostMillis,
                  double readBytesPerMillis,
                  double writeBytesPerMillis,
                  long timeoutMillis,
                  int executorCores,
                  String metricQualifier,
                  int numTokens,
                  int scrubChunkSize) {
        this.hardwareType = hardwareType;
        this.deviceClass = deviceClass;
        this.baseCostMillis = baseCostMillis;
        this.readBytesPerMillis = readBytesPerMillis;
        this.writeBytesPerMillis = writeBytesPerMillis;
        // Stored in nanoseconds; for example, a 90000 ms stall limit becomes 90,000,000,000 ns.
        this.timeoutNanos = timeoutMillis * 1_000_000L;
        this.executorCores = executorCores;
        this.metricQualifier = metricQualifier;
        this.numTokens = numTokens;
        this.scrubChunkSize = scrubChunkSize;
    }

    public String getMetricQualifier() {
        return metricQualifier;
    }

    public DIRREGISTRY.DeviceHardwareType getHardwareType() {
        return hardwareType;
    }

    public GlobalTypes.DeviceClass getDeviceClass() {
        return deviceClass;
    }

    public long getTimeoutNanos() {
        return timeoutNanos;
    }

    public int getExecutorCores() {
        return executorCores;
    }

    public double estimateReadMillis(long length) {
        return estimateMillis(length, true);
    }

    public double estimateWriteMillis(long length) {
        return estimateMillis(length, false);
    }

    /**
     * Background work gets a fraction of the full count, truncated toward zero by the cast: with a
     * ratio of 0.5, 8 HDD tokens become 4 and 128 NVMe tokens become 64. A ratio below 1/8 would
     * leave an HDD profile with 0 tokens. Only BACKGROUND and DEFAULT are expected, and any other
     * value gets the full count when assertions are off.
     */
    public int getNumTokens(ExecutionPriority executionPriority) {
        if (executionPriority == ExecutionPriority.BACKGROUND) {
            return (int)(numTokens * DeviceProfiles.backgroundPriorityTokenRatio.get());
        } else {
            assert executionPriority == ExecutionPriority.DEFAULT : "Unsupported priority: " + executionPriority;
            return numTokens;
        }
    }

    public int getScrubChunkSize() {
        return scrubChunkSize;
    }

    public static double getDeleteFilesTokenMillis() {
        return DeviceProfiles.deleteFilesTokenMillis.get();
    }

    public static long getStallLongRunningOperationMillis() {
        return DeviceProfiles.stallLongRunningOperationTimeout.getInMs();
    }

    /**
     * The estimate is a fixed per-operation cost plus length divided by the throughput for that
     * direction, raised to at least the minimum work time. For an SSD profile (cost 0, 524288
     * bytes/ms), a 1 MiB read gives 2.0 ms. A zero-length request gives 0, which is lifted to the
     * minimum (0.1 ms by default).
     */
    private double estimateMillis(long length, boolean read) {
        double expectedTime = baseCostMillis;
        if (read) {
            expectedTime += length / readBytesPerMillis;
        } else {
            expectedTime += length / writeBytesPerMillis;
        }
        return Math.max(expectedTime, DeviceProfiles.minWorkTokenMillis.get());
    }
}
