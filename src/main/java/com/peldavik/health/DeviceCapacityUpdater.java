/*
 * Tracks a storage device's capacity. run reads filesystem stats for statPath through
 * Bridge.statvfs, publishes capacity, usage and inode metrics under the given labels, and updates
 * a full flag with hysteresis. It then reschedules itself on its own named pool, with a delay
 * derived from free space and device type minus random jitter. start submits the first run
 * immediately. Each run stores the next future so shutdown cancels the latest one, stops the pool
 * and removes the published series. isFull exposes the volatile flag to other threads.
 */
package com.peldavik.health;

import com.peldavik.bridge.Bridge;
import com.peldavik.bridge.DeviceStat;
import com.peldavik.constants.BooleanConstant;
import com.peldavik.constants.BytesConstant;
import com.peldavik.constants.TimeConstant;
import com.peldavik.foundation.FatalErrorHandler;
import com.peldavik.foundation.concurrent.NamedThreadPool;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.metrics.Metric;
import com.peldavik.proto.DIRREGISTRY.DeviceHardwareType;
import com.peldavik.proto.Metrics.MetricDescription.Unit;
import com.peldavik.util.UnitFormatter;

import java.io.File;
import java.io.IOException;
import java.util.Random;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class DeviceCapacityUpdater implements DeviceFullness, Runnable {

    /**
     * Upper and lower bounds for the computed update delay. The maximum also sets the jitter
     * range.
     */
    static final TimeConstant MAX_UPDATE_INTERVAL = new TimeConstant(
            "devices.deviceUsageUpdateIntervalMax", 2, TimeUnit.MINUTES);

    static final TimeConstant MIN_UPDATE_INTERVAL = new TimeConstant(
            "devices.deviceUsageUpdateIntervalMin", 5, TimeUnit.SECONDS);

    private static final BooleanConstant FULL_PROTECTION_ENABLED = new BooleanConstant(
            "devices.enableDeviceFullProtection", true);
    /**
     * Default free-space floor in bytes below which a device is marked full.
     */
    private static final BytesConstant FULL_PROTECTION_FREE_BYTES = new BytesConstant(
            "devices.fullProtectionFreeBytes", 20_000_000_000L);

    /** Metric with total storage device capacity as reported by DeviceCapacityUpdater. */
    static final Metric CAPACITY_METRIC = new Metric(
            "/device/capacity", Unit.BYTES, "Storage device capacity");
    static final Metric USAGE_METRIC = new Metric(
            "/device/usage", Unit.BYTES, "Used capacity on the device");
    static final Metric FREE_INODES_METRIC = new Metric(
            "/device/free_inodes", Unit.NO_UNIT, "Used Inodes of the device");
    static final Metric TOTAL_INODES_METRIC = new Metric(
            "/device/total_inodes", Unit.NO_UNIT, "Total Inodes of the device");
    static final Metric CAPACITY_UPDATE_PERIOD_METRIC = new Metric(
            "/device/capacity_update_period", Unit.MILLISECONDS,
            "Capacity update period");
    static final Metric CONSIDERED_FULL_METRIC = new Metric(
            "/device/considered_full", Unit.NO_UNIT,
            "Device considered full (boolean value)");

    /** Factor for full threshold. Devices that have been considered above
     * the full threshold are no longer considered full immediately but
     * only when they have this much more space than the full threshold. */
    private static final double RESUME_FACTOR = 1.5;

    /** Number of updates within the estimated time to fill the device. */
    private static final long SAMPLES_PER_PERIOD = 3;

    /** Updater has jitter smaller than 1/JITTER_DIVISOR of the maximum update period */
    private static final long JITTER_DIVISOR = 5;

    private final NamedThreadPool executor;
    private final long deviceId;
    private final String[] labels;
    private final File statPath;
    private final Random random;
    private final DeviceHardwareType deviceType;
    private final long fullThresholdBytes;
    /**
     * Written by the update thread in readStats and read by isFull from any thread.
     */
    private volatile boolean full;
    /**
     * Replaced on every run, so shutdown cancels the most recently scheduled update.
     */
    private volatile ScheduledFuture scheduledUpdate;

    public DeviceCapacityUpdater(String statRoot, long deviceId) {
        // No device type and a zero threshold, so run always uses the maximum interval.
        this(statRoot, deviceId, null, 0, new String[]{"device-id=" + deviceId});
    }

    public DeviceCapacityUpdater(String statPath, long deviceId,
            DeviceHardwareType deviceType, String[] metricTags) {
        this(statPath, deviceId, deviceType, FULL_PROTECTION_FREE_BYTES.get(),
             metricTags);
    }

    private DeviceCapacityUpdater(String statPath, long deviceId,
            DeviceHardwareType deviceType, long fullThresholdBytes,
            String[] metricTags) {
        this.statPath = new File(statPath);
        this.executor = NamedThreadPool.createDefault(
            "DeviceCapacityUpdater-d" + deviceId);
        this.labels = metricTags;
        this.random = new Random();
        this.deviceId = deviceId;
        this.deviceType = deviceType;
        this.fullThresholdBytes = fullThresholdBytes;
    }

    public void start() {
        scheduledUpdate = executor.schedule(this, 0);
    }

    public void shutdown() {
        if (scheduledUpdate != null) {
            scheduledUpdate.cancel(true);
        }
        executor.shutdown();

        USAGE_METRIC.remove(labels);
        CAPACITY_METRIC.remove(labels);
        FREE_INODES_METRIC.remove(labels);
        TOTAL_INODES_METRIC.remove(labels);
        CONSIDERED_FULL_METRIC.remove(labels);
    }

    /** Periodic updates of the Metric. */
    @Override
    public void run() {

        try {
            long updateDelay;
            try {
                DeviceStat df =  readStats();
                // Without a device type the interval cannot be estimated, so the maximum is used.
                if (deviceType != null) {
                    updateDelay = computeUpdateInterval(deviceType, df.freeBytes,
                            df.totalBytes);
                } else {
                    updateDelay = MAX_UPDATE_INTERVAL.getInMs();
                }
            } catch (IOException e) {
                Logging.logMessage(
                        Logging.LEVEL_WARN,
                        this,
                        "Could not statvfs %s (device %d): %s",
                        statPath,
                        deviceId,
                        e.getMessage());
                // On a failed stat the full flag and published metrics keep their previous values.
                updateDelay = MAX_UPDATE_INTERVAL.getInMs();
            }

            // Jitter is subtracted, never added. With a 120,000 ms maximum, nextInt(24,000) yields
            // 0..23,999, so a maximum delay becomes 96,001..120,000 ms.
            long adjustedDelay = updateDelay - random.nextInt((int) (MAX_UPDATE_INTERVAL
                    .getInMs() / JITTER_DIVISOR));

            CAPACITY_UPDATE_PERIOD_METRIC.set(labels, adjustedDelay);
            scheduledUpdate = executor.schedule(this, adjustedDelay);
        } catch (RejectedExecutionException e) {
            // executor no longer accepts tasks
        } catch (Throwable e) {
            FatalErrorHandler.handle(e);
        }
    }

    DeviceStat readStats() throws IOException {
        DeviceStat df = Bridge.statvfs(statPath.getAbsolutePath());
        CAPACITY_METRIC.set(labels, df.totalBytes);
        USAGE_METRIC.set(labels, df.totalBytes - df.freeBytes);
        TOTAL_INODES_METRIC.set(labels, df.totalInodes);
        FREE_INODES_METRIC.set(labels, df.freeInodes);
        if (FULL_PROTECTION_ENABLED.get()) {
            // Hysteresis with the 20,000,000,000-byte default: full is set below 20 GB free and
            // cleared only at 30 GB (1.5 times). Between them the state stays as it was, and with
            // protection disabled it is frozen.
            if (!full && (df.freeBytes < fullThresholdBytes)) {
                Logging.logMessage(Logging.LEVEL_WARN, this,
                        "Considering device %d to be full (remaining capacity %s)"
                                + ", no longer accepting writes",
                                deviceId, UnitFormatter.formatDecimalBytes(df.freeBytes));
                full = true;
                CONSIDERED_FULL_METRIC.set(labels, 1);
            } else if (full &&
                    (df.freeBytes >= RESUME_FACTOR * fullThresholdBytes)) {
                Logging.logMessage(Logging.LEVEL_INFO, this,
                        "No longer considering device %d to be full (remaining capacity %s)"
                                + ", accepting writes again",
                                deviceId, UnitFormatter.formatDecimalBytes(df.freeBytes));
                full = false;
                CONSIDERED_FULL_METRIC.set(labels, 0);
            }
        }
        return df;
    }

    /**
     * Update interval in ms: time to fill the usable space at the device
     * type's rate, divided by SAMPLES_PER_PERIOD and bounded by the minimum
     * and maximum update interval.
     */
    static long computeUpdateInterval(DeviceHardwareType deviceType,
        long usableBytes, long totalBytes) {
        // run passes free bytes as usableBytes. SSD with 60 GB free: 60e9 / 600e6 = 100 s, times
        // 1000 / 3 = 33,333 ms, within both bounds. Rotating disk with 1 GB free: 5 s gives 1,666
        // ms, raised to 5,000.
        long durationForAllSamples =
            Math.min(usableBytes / intervalFactor(deviceType)
                    * 1000L / SAMPLES_PER_PERIOD,
                MAX_UPDATE_INTERVAL.getInMs());
        return Math.max(durationForAllSamples, MIN_UPDATE_INTERVAL.getInMs());
    }

    /**
     * Bytes per second assumed for the device type.
     */
    static long intervalFactor(DeviceHardwareType deviceType) {
        // Types not listed, including any added later, fall back to 1,000,000,000 bytes per
        // second.
        switch (deviceType) {
        case SOLID_STATE_DISK:
            return 600L * 1000 * 1000;
        case ROTATING_DISK:
        case SHINGLED_DISK:
            return 200L * 1000 * 1000;
        default:
            return 1000L * 1000 * 1000;
        }
    }

    @Override
    public boolean isFull() {
        return full;
    }
}
