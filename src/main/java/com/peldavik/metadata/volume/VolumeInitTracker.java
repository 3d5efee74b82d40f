/*
 * Counts per-volume initialization results for one device and reports once all have arrived. Each
 * success (handle) or failure (onError or recordException) increments the completion count and
 * updates the volumesToInitialize gauge with the volumes still pending. The call that brings the
 * count to volumeCount logs a summary, marks the data store initialized and zeroes the gauge.
 */
package com.peldavik.metadata.volume;

import com.peldavik.database2.DataStore;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.util.UnitFormatter;

import java.util.concurrent.atomic.AtomicInteger;

class VolumeInitTracker extends Callback<Boolean, Object> {

    final VolumeManager owner;
    final long deviceId;
    final int volumeCount;
    final long startTimeMillis;
    final DataStore metadataStore;
    private final AtomicInteger completedCount = new AtomicInteger(0);
    private final AtomicInteger errorCount = new AtomicInteger(0);
    private final AtomicInteger backupCount = new AtomicInteger(0);
    private final AtomicInteger timeoutCount = new AtomicInteger(0);

    VolumeInitTracker(VolumeManager owner, long deviceId, int volumeCount, long startTime,
            DataStore metadataStore) {
        this.owner = owner;
        this.deviceId = deviceId;
        this.volumeCount = volumeCount;
        this.startTimeMillis = startTime;
        this.metadataStore = metadataStore;
    }

    @Override
    public void handle(Boolean isBackup) {
        // A null isBackup throws NullPointerException on unboxing before any count changes.
        if (isBackup) {
            backupCount.incrementAndGet();
        }
        countCompletion();
    }

    public void recordException(Exception e) {
        // a missing exception is counted as a timeout
        if (e == null) {
            timeoutCount.incrementAndGet();
        } else {
            errorCount.incrementAndGet();
        }
        countCompletion();
    }

    private void countCompletion() {
        // incrementAndGet gives each caller a distinct count, so only one caller sees numCompleted
        // equal to volumeCount and reports. For example, with 4 volumes the gauge goes 3, 2, 1, 0.
        int numCompleted = completedCount.incrementAndGet();
        VolumeManager.volumesToInitialize.set("device-id=" + deviceId,
                (double) (volumeCount - numCompleted));
        if (numCompleted == volumeCount) {
            reportCompletion();
        }
    }

    private void reportCompletion() {
        // Primary is derived as completed minus backups, so it includes timeouts and errors. For
        // example, 5 volumes with 2 backups and 1 error log primary 3.
        Logging.logMessage(Logging.LEVEL_INFO, this, "(d:%d) init: initialization of %d volumes completed in %s "
                + "(primary: %d, backup: %d, timeout: %d, error: %d)",
                deviceId, volumeCount,
                UnitFormatter.formatShortDuration(System.currentTimeMillis() - startTimeMillis),
                completedCount.get() - backupCount.get(),
                backupCount.get(), timeoutCount.get(), errorCount.get());
        metadataStore.markInitialized();
        VolumeManager.volumesToInitialize.set("device-id=" + deviceId, 0.0);
    }

    @Override
    public void onError(Object error) {
        // An error that is not an Exception fails the cast with ClassCastException. A null error
        // is counted as a timeout.
        recordException((Exception) error);
    }

}
