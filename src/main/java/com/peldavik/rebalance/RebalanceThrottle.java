package com.peldavik.rebalance;

import com.peldavik.bridge.DeviceStat;
import com.peldavik.constants.LongConstant;
import com.peldavik.data.StorageDevice;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.maintenance.RebalancePolicy;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Tracks how many bytes have to be moved off a device and how many are
 * reserved and cleared by file moves.
 */
class RebalanceThrottle {
    /**
     * Device utilization is read only on every n-th call; the default of 1000 keeps stat calls
     * rare during a busy run.
     */
    private static final LongConstant LOCAL_DEVICE_NTH_EVALUATION =
            new LongConstant("task.rebalance.localDeviceNthEvaluation", 1000);

    private final RebalancePolicy deviceSelector;

    private final StorageDevice device;
    private long targetBytes;

    /** Checked against targetBytes. */
    private long reservedBytes;

    /** Checked against targetBytes. */
    private long clearedBytes;

    private final AtomicLong evaluationCounter;

    RebalanceThrottle(StorageDevice device,
            RebalancePolicy deviceSelector) {

        this.device = device;

        this.deviceSelector = deviceSelector;

        this.evaluationCounter = new AtomicLong();
    }

    /**
     * Returns true while the device should still be treated as over-utilized, including when the
     * stat cannot be read. Returns false only after a fresh stat shows it is no longer
     * over-utilized, and then zeroes the target so isClearedEnough() holds.
     */
    boolean shouldSkipEvaluation() {
        // rate-limit evaluation of the device utilization
        if (evaluationCounter.incrementAndGet()
                % LOCAL_DEVICE_NTH_EVALUATION.get() != 0) {
            return true;
        }
        try {
            // check the current device utilization
            DeviceStat stat = device.getDeviceDirectory().stat();
            if (deviceSelector.isOverutilized(stat.usedBytes, stat.capacityBytes)) {
                return true;
            }
            // not actually over-utilized: declare success
            targetBytes = 0;
        } catch (IOException e) {
            Logging.logMessage(Logging.LEVEL_WARN, this,
                    "(d:%d) Couldn't obtain device stat, because %s",
                    device.getConfig().getDeviceId(), e);
            // cannot obtain more up-to-date utilization right now
            return true;
        }
        // not over-utilized: target reached
        return false;
    }

    long getTargetBytes() {
        return targetBytes;
    }

    boolean isClearedEnough() {
        return clearedBytes >= targetBytes;
    }

    boolean isReservedEnough() {
        return reservedBytes >= targetBytes;
    }

    void addReservedBytes(long bytes) {
        reservedBytes += bytes;
    }

    /**
     * Swaps the file size reserved in addReservedBytes for the space really freed. Example:
     * reserve 100, clear 60 gives reserved 60 and cleared 60.
     */
    void recordClearedBytes(long fileSize, long clearedDiskSpace) {
        clearedBytes += clearedDiskSpace;
        // replace the reserved file size by the actually cleared bytes
        reservedBytes -= fileSize;
        reservedBytes += clearedDiskSpace;

        // Holds because every cleared amount is also added to reserved.
        assert reservedBytes >= clearedBytes;
    }

    /**
     * Carries reservations of moves still in flight into the new round while dropping the bytes
     * already cleared.
     */
    void refreshTarget() {
        if (targetBytes > 0) {
            // previous target was set: deduct now cleared bytes
            reservedBytes -= clearedBytes;
            clearedBytes = 0;
        }

        try {
            DeviceStat stat = device.getDeviceDirectory().stat();
            targetBytes = deviceSelector.bytesToMove(stat.capacityBytes, stat.usedBytes);
        } catch (IOException e) {
            Logging.logMessage(Logging.LEVEL_WARN, this,
                    "(d:%d) Couldn't obtain device stat, because %s",
                    device.getConfig().getDeviceId(), e);
            // cannot yet obtain more up-to-date utilization
            targetBytes = 0;
        }
    }
}
