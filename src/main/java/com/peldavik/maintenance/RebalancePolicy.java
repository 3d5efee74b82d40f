/*
 * Classifies devices by their share of free space and sizes how much data to move. A device whose
 * free bytes fall below the lower fraction of its capacity counts as overutilized. One whose free
 * bytes exceed the upper fraction counts as underutilized. The fractions come from
 * RebalanceSettings or, for DEFAULT, from two configurable constants.
 */
package com.peldavik.maintenance;

import com.peldavik.proto.MAINTENANCEDATAMODEL;
import com.google.common.base.Preconditions;
import com.peldavik.common.device.DeviceInfo;
import com.peldavik.constants.DoubleConstant;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.proto.MAINTENANCEDATAMODEL.RebalanceSettings;
import com.peldavik.util.UnitFormatter;

import java.util.Collection;
import java.util.HashSet;

public class RebalancePolicy {
    
    private final static DoubleConstant LOWER_BOUNDARY_FRACTION = new DoubleConstant(
            "task.rebalance.freeSpace.lowerBoundaryFraction", 0.25);
    private final static DoubleConstant UPPER_BOUNDARY_FRACTION = new DoubleConstant(
            "task.rebalance.freeSpace.upperBoundaryFraction", 0.5);
    /**
     * The constants default to 0.25 and 0.5. The byte limit of 0 means bytesToMove applies no cap.
     */
    public final static RebalancePolicy DEFAULT = new RebalancePolicy(
            (float) LOWER_BOUNDARY_FRACTION.get(),
            (float) UPPER_BOUNDARY_FRACTION.get(),
            0l);
    
    private final float lowerBoundaryFraction;
    private final float upperBoundaryFraction;
    private final long maxBytesToMove;
    
    /**
     * Logs the effective thresholds as percentages, for example 25.00% and 50.00%, and mentions
     * the byte limit only when it is positive.
     */
    public RebalancePolicy(MAINTENANCEDATAMODEL.RebalanceSettings settings) {
        this(settings.getFreeSpaceLowerBoundaryFraction(),
                settings.getFreeSpaceUpperBoundaryFraction(),
                settings.getMaxBytesToMove());
        Logging.logMessage(
                Logging.LEVEL_INFO,
                this,
                "Devices with less than %.2f%% free space left are considered overutilized and " +
                        "devices with more than %.2f%% free space left are considered underutilized.%s",
                lowerBoundaryFraction * 100d,
                upperBoundaryFraction * 100d,
                maxBytesToMove > 0 ? " Number of bytes to move is limited to " +
                        UnitFormatter.formatBinaryBytes(maxBytesToMove) + "."
                                : "");
    }
    
    public RebalancePolicy(float freeSpaceLowerBoundaryFraction,
            float freeSpaceUpperBoundaryFraction, long maxBytesToMove) {
        // Each fraction must lie strictly between 0 and 1; a value of 0 or 1 is rejected with
        // IllegalArgumentException.
        Preconditions.checkArgument(freeSpaceLowerBoundaryFraction > 0
                && freeSpaceLowerBoundaryFraction < 1,
                "free space lower boundary fraction is out of range");
        Preconditions.checkArgument(freeSpaceUpperBoundaryFraction > 0
                && freeSpaceUpperBoundaryFraction < 1,
                "free space upper boundary fraction is out of range");
            lowerBoundaryFraction = freeSpaceLowerBoundaryFraction;
            upperBoundaryFraction = freeSpaceUpperBoundaryFraction;
            this.maxBytesToMove = maxBytesToMove;
        }

    public boolean isOverutilized(long freeBytes, long totalBytes) {
        // The product is computed in float, since long times float is evaluated as float. Example:
        // with 1000 total bytes and a lower fraction of 0.25, a device is overutilized below 250
        // free bytes.
        return freeBytes < totalBytes * lowerBoundaryFraction;
    } 

    /**
     * Offline or unavailable devices are never selected, however much free space they report. The
     * returned set has no defined order.
     */
    public Collection selectUnderutilized(Collection deviceInfos) {
        Collection underutilized = new HashSet();
        for (DeviceInfo deviceInfo : (Collection<DeviceInfo>) deviceInfos) {
            if (deviceInfo.isAvailableAndOnline() && isUnderutilized(
                    deviceInfo.getFreeBytes(), deviceInfo.getTotalBytes())) {
                underutilized.add(deviceInfo);
            }
        }
        return underutilized;
    }

    public boolean isUnderutilized(long freeBytes, long totalBytes) {
        // The comparison is strict: with 1000 total bytes and an upper fraction of 0.5, 500 free
        // bytes is not underutilized but 501 is.
        return freeBytes > totalBytes * upperBoundaryFraction;
    }
    
    public float getFreeSpaceUpperBoundaryFraction() {
        return upperBoundaryFraction;
    }

    public long bytesToMove(long totalBytes, long usedBytes) {
        // Example: total 1000, used 200 and a lower fraction of 0.25 give 50, while used 900 gives
        // -650. The cap takes the minimum, so it never raises a negative result.
        long bytesToMove = (long) (totalBytes * lowerBoundaryFraction - usedBytes);
        return maxBytesToMove > 0 ?
                Math.min(maxBytesToMove, bytesToMove) :
                bytesToMove;
    }
    

}
