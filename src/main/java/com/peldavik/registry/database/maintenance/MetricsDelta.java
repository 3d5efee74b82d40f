/*
 * Holds the differences in target size, file count and volume count estimates between
 * CollectedMetrics, and adds them onto other metrics with each result clamped at zero. The
 * one-argument constructor stores the negated current estimates, so applying it subtracts them.
 * The two-argument constructor stores after minus before.
 */
package com.peldavik.registry.database.maintenance;

import com.peldavik.proto.MAINTENANCEDATAMODEL;
import com.peldavik.proto.MAINTENANCEDATAMODEL.CollectedMetrics;
import com.peldavik.proto.MAINTENANCEDATAMODEL.CollectedMetrics.Builder;

class MetricsDelta {
    MetricsDelta(MAINTENANCEDATAMODEL.CollectedMetrics current) {
        // Example: a current size of 100 gives sizeDelta -100; applied to metrics of size 60, the
        // result is max(0, -40) = 0.
        sizeDelta = -current.getTargetSizeEstimateBytes();
        fileCountDelta = -current.getTargetFileCountEstimate();
        volumeCountDelta = -current.getTargetVolumeCountEstimate();
    }

    MetricsDelta(MAINTENANCEDATAMODEL.CollectedMetrics before, MAINTENANCEDATAMODEL.CollectedMetrics after) {
        sizeDelta = after.getTargetSizeEstimateBytes() - before.getTargetSizeEstimateBytes();
        fileCountDelta = after.getTargetFileCountEstimate() - before.getTargetFileCountEstimate();
        volumeCountDelta = after.getTargetVolumeCountEstimate() - before.getTargetVolumeCountEstimate();
    }

    boolean isEmpty() {
        return sizeDelta == 0L && fileCountDelta == 0 && volumeCountDelta == 0;
    }

    /**
     * If all three deltas are zero, the given instance is returned as is; otherwise a modified
     * copy is built. Example: before size 100 and after size 150 give delta 50, and applied to
     * size 30 the result is 80.
     */
    MAINTENANCEDATAMODEL.CollectedMetrics applyDelta(MAINTENANCEDATAMODEL.CollectedMetrics after) {
        if (isEmpty()) {
            return after;
        }
        MAINTENANCEDATAMODEL.CollectedMetrics.Builder builder = after.toBuilder();
        builder.setTargetFileCountEstimate(
                Math.max(0, after.getTargetFileCountEstimate() + fileCountDelta));
        builder.setTargetSizeEstimateBytes(
                Math.max(0, after.getTargetSizeEstimateBytes() + sizeDelta));
        builder.setTargetVolumeCountEstimate(
                Math.max(0, after.getTargetVolumeCountEstimate() + volumeCountDelta));

        return builder.build();
    }

    private long sizeDelta;
    private long fileCountDelta;
    private long volumeCountDelta;
}
