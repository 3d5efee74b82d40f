/*
 * Turns usage changes reported for tracked volumes into a delay between publications. accumulate
 * adds each volume's statistics into nine running delta fields. computeInterval then scales each
 * absolute delta by its configured maximum and keeps the largest ratio, capped at
 * maxDeltaProportion. It records that ratio in a bounded window, clears the deltas and shortens
 * maxInterval by the window's average. accumulate ignores everything until setListener is called,
 * and hasChanges reports whether any delta is nonzero since the last reset.
 */
package com.peldavik.metadata.accounting2;

import com.google.common.collect.Queues;
import com.google.protobuf.ByteString;
import com.peldavik.constants.DoubleConstant;
import com.peldavik.constants.LongConstant;
import com.peldavik.constants.TimeConstant;
import com.peldavik.metadata.volume.VolumeStatistics;

import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Accumulates usage deltas and derives the publication interval from them:
 * each delta is taken relative to its configured maximum, the largest of these
 * proportions (capped by maxDeltaProportion) is averaged over the recent
 * records, and the maximum interval is shortened linearly by that average.
 */
public class PublicationIntervalTracker implements UsageListener {

    /**
     * Capacity of the window of recent ratios; it is read once, when the queue is built, so a
     * later change to this constant does not resize an existing tracker.
     */
    private static final LongConstant recordLength =
            new LongConstant("metadata.accounting.pubInterval.recordLength", 5);
    /**
     * Divisors for the deltas in computeInterval, where a delta equal to its maximum yields a
     * ratio of 1; the physical and allocated maxima are each shared by the HDD, SSD and NVMe
     * deltas.
     */
    static final LongConstant maxDeltaFileCount =
            new LongConstant("metadata.accounting.pubInterval.maxDeltaFileCount", 10);
    static final LongConstant maxDeltaErrorCount =
            new LongConstant("metadata.accounting.pubInterval.maxDeltaErrorCount", 10);
    static final LongConstant maxDeltaLogicalSize =
            new LongConstant("metadata.accounting.pubInterval.maxDeltaLogicalSize", 100_000_000);
    static final LongConstant maxDeltaPhysicalSize =
            new LongConstant("metadata.accounting.pubInterval.maxDeltaPhysicalSize", 100_000_000);
    static final LongConstant maxDeltaAllocatedSize =
            new LongConstant("metadata.accounting.pubInterval.maxDeltaAllocatedSize", 100_000_000);
    /**
     * Upper bound on any recorded ratio; with 0.8 the average stays at most 0.8, so the interval
     * never drops below 20% of maxInterval, e.g. 6000 ms when maxInterval gives 30000 ms.
     */
    static final DoubleConstant maxDeltaProportion =
            new DoubleConstant("metadata.accounting.pubInterval.maxDeltaProportion", 0.8);
    static final TimeConstant maxInterval =
            new TimeConstant("metadata.accounting.pubInterval.maxInterval", 30, TimeUnit.SECONDS);
    private VolumeServiceApi listener;
    /**
     * Sliding window of the last recordLength capped ratios, oldest at the head.
     */
    private ArrayBlockingQueue recentProportions = Queues.newArrayBlockingQueue((int) recordLength.get());
    /**
     * Running sums since the last reset; each accepted accumulate call adds one volume's
     * statistics into them.
     */
    private long fileDelta;
    private long errorDelta;
    private long logicalDelta;
    private long hddPhysicalDelta;
    private long hddAllocatedDelta;
    private long ssdPhysicalDelta;
    private long ssdAllocatedDelta;
    private long nvmePhysicalDelta;
    private long nvmeAllocatedDelta;
    public PublicationIntervalTracker() {}

    public void setListener(VolumeServiceApi listener) {
        this.listener = listener;
    }

    public long computeInterval() {
        // Worked example: fileDelta -5 with a maximum of 10 gives 0.5, and the other deltas are 0,
        // so the result is min(0.5, 0.8) = 0.5; a delta of 20 files would give 2.0 and be capped
        // to 0.8.
        double deltaProportion = Math.min(
                Collections.max(
                        Arrays.asList(
                                Math.abs(fileDelta) / (double) maxDeltaFileCount.get(),
                                Math.abs(errorDelta) / (double) maxDeltaErrorCount.get(),
                                Math.abs(logicalDelta) / (double) maxDeltaLogicalSize.get(),
                                Math.abs(hddPhysicalDelta) / (double) maxDeltaPhysicalSize.get(),
                                Math.abs(hddAllocatedDelta) / (double) maxDeltaAllocatedSize.get(),
                                Math.abs(ssdPhysicalDelta) / (double) maxDeltaPhysicalSize.get(),
                                Math.abs(ssdAllocatedDelta) / (double) maxDeltaAllocatedSize.get(),
                                Math.abs(nvmePhysicalDelta) / (double) maxDeltaPhysicalSize.get(),
                                Math.abs(nvmeAllocatedDelta) / (double) maxDeltaAllocatedSize.get()
                        )
                ),
                maxDeltaProportion.get()
        );
        double deltaProportionsSum = 0;
        try {
            // Drops the oldest ratios until there is room, so put never blocks on a full queue and
            // the window keeps only the newest values.
            while (recentProportions.remainingCapacity() <= 0) {
                recentProportions.poll();
            }
            recentProportions.put(deltaProportion);
            // Clears the deltas only once the ratio is stored, so each call measures the change
            // since the previous successful call.
            reset();
        } catch (InterruptedException ex) {
            // the latest result is just not added to the collection
        }
        // Sums every stored ratio, including the one just added; a window of 0.2, 0.8 and 0.5 sums
        // to 1.5 and averages 0.5, giving 1 - 0.5 = 0.5 of maxInterval, or 15000 ms out of 30000
        // ms.
        for (double recentProportion : (ArrayBlockingQueue<Double>) recentProportions) {
            deltaProportionsSum += recentProportion;
        }
        double average = deltaProportionsSum / recentProportions.size();
        double proportion = 1 - average;
        // Holds because every stored ratio lies between 0 and maxDeltaProportion.
        assert proportion >= 0 && proportion <= 1 : proportion;
        return (long)(maxInterval.getInMs() * proportion);
    }

    public void reset() {
        fileDelta = 0;
        errorDelta = 0;
        logicalDelta = 0;
        hddPhysicalDelta = 0;
        hddAllocatedDelta = 0;
        ssdPhysicalDelta = 0;
        ssdAllocatedDelta = 0;
        nvmePhysicalDelta = 0;
        nvmeAllocatedDelta = 0;
    }

    @Override
    public void accumulate(ByteString volumeUuid, VolumeStatistics vs) {
        // Updates for volumes whose uuid is not among the listener's device ids, and all updates
        // made before setListener, leave the deltas unchanged.
        if (listener == null || !listener.getDeviceIds().contains(volumeUuid)) {
            // only volumes known to the listener are tracked
            return;
        }
        // Each statistic is added with its sign to one delta field, so opposite changes within one
        // period cancel out before computeInterval takes absolute values.
        fileDelta = fileDelta + vs.getFileCount();
        errorDelta = errorDelta + vs.getErrorCount();
        logicalDelta = logicalDelta + vs.getDirectoryCount();
        hddPhysicalDelta = hddPhysicalDelta + vs.getSpecialFileCount();
        hddAllocatedDelta = hddAllocatedDelta + vs.getUnlinkedFileCount();
        ssdPhysicalDelta = ssdPhysicalDelta + vs.getReplicaCount();
        ssdAllocatedDelta = ssdAllocatedDelta + vs.getSegmentCount();
        nvmePhysicalDelta = nvmePhysicalDelta + vs.getTreeVersion();
        nvmeAllocatedDelta = nvmeAllocatedDelta + vs.getCurrentSnapshotVersion();
    }

    boolean hasChanges() {
        // A negative delta counts as a change too.
        return fileDelta != 0 ||
                errorDelta != 0 ||
                logicalDelta != 0 ||
                hddPhysicalDelta != 0 ||
                hddAllocatedDelta != 0 ||
                ssdPhysicalDelta != 0 ||
                ssdAllocatedDelta != 0 ||
                nvmePhysicalDelta != 0 ||
                nvmeAllocatedDelta != 0;
    }

}
