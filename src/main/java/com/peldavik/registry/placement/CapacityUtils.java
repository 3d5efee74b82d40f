package com.peldavik.registry.placement;

import com.peldavik.constants.DoubleConstant;

/**
 * Bounds of the utilization (used / capacity, 0..1) a device of a group may have around the
 * group's average before it counts as over- or underutilized.
 */
public final class CapacityUtils {

    /** How far a device's utilization may be from the average and still count as balanced. */
    static final DoubleConstant balancedUtilizationDeviance =
            new DoubleConstant("registry.placement.balancedUtilizationDeviance", 0.10);

    private CapacityUtils() {
    }

    /** Above this a device is overutilized (never above 1). */
    public static double upperUtilizationBound(double averageUtilization) {
        // With the default 0.10, an average of 0.95 gives 1.0, not 1.05.
        return Math.min(1.0, averageUtilization + balancedUtilizationDeviance.get());
    }

    /** Below this a device is underutilized (never below 0). */
    public static double lowerUtilizationBound(double averageUtilization) {
        // With the default 0.10, an average of 0.05 gives 0.0, so no device can fall below it.
        return Math.max(0.0, averageUtilization - balancedUtilizationDeviance.get());
    }
}
