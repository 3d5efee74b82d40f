package com.peldavik.f.volumeprogress;

import com.peldavik.proto.MAINTENANCEDATAMODEL.CollectedMetrics;

/**
 * The metrics a task collects once before it starts (estimated number of files and bytes to
 * process), kept in the task progress. A resumed task finds them set and does not count again.
 */
public class PoliciesHandle {
    /**
     * Held, not copied, so changes to it show in the task progress it belongs to.
     */
    private final CollectedMetrics.Builder collectedMetrics;

    public PoliciesHandle(CollectedMetrics.Builder collectedMetrics) {
        this.collectedMetrics = collectedMetrics;
    }

    public synchronized CollectedMetrics.Builder getCollectedMetricsBuilder() {
        return collectedMetrics;
    }

    /** True once any metric has been collected. */
    public synchronized boolean hasCollectedMetrics() {
        // Presence, not value, is checked: one set estimate, even 0, stops a resumed task from
        // counting again.
        return collectedMetrics.hasTargetFileCountEstimate()
            || collectedMetrics.hasTargetSizeEstimateBytes()
            || collectedMetrics.hasTargetVolumeCountEstimate();
    }

    public synchronized void setFileCount(long fileCount) {
        collectedMetrics.setTargetFileCountEstimate(fileCount);
    }

    public synchronized void setSizeInBytes(long sizeInBytes) {
        collectedMetrics.setTargetSizeEstimateBytes(sizeInBytes);
    }

    public synchronized void setVolumeCount(int volumeCount) {
        collectedMetrics.setTargetVolumeCountEstimate(volumeCount);
    }
}
