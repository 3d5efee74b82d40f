package com.peldavik.registry.placement;

import java.util.Comparator;

/**
 * Orders replica candidates by device utilization.
 */
final class UtilizationComparators {

    private UtilizationComparators() {
    }

    /**
     * For placing a replica: the device less utilized with the replica on it comes first. Devices
     * both at or below the threshold, or within the deviance of each other, rank alike.
     */
    static Comparator<ReplicaCandidate> byUtilization(double deviance, double threshold) {
        return (c1, c2) -> {
            double u1 = c1.getTargetUtilization();
            double u2 = c2.getTargetUtilization();
            // E.g. threshold 0.5, deviance 0.05: 0.3 vs 0.45 tie (both at or below), 0.70 vs 0.73
            // tie (within deviance), 0.6 vs 0.8 puts 0.6 first.
            if (Math.max(u1, u2) <= threshold || Math.abs(u1 - u2) <= deviance) {
                return 0;
            }
            return Double.compare(u1, u2);
        };
    }

    /** For removing a replica: the most utilized device comes first. */
    static Comparator<ReplicaCandidate> forCorrection() {
        // Current, not target, utilization; the arguments are swapped for descending order.
        return (c1, c2) -> Double.compare(c2.getCurrentUtilization(), c1.getCurrentUtilization());
    }
}
