/*
 * Scrubs one file by running a SegmentScrubTask per layout segment and folding their results into
 * one FileScrubResult for the parent callback. start launches all segment tasks, each result
 * arrives through handle, and the last one queues a file-size update handled by SizeCheckCallback.
 * A permanent error in any tracked state, or an inconsistent EC check, instead records the file as
 * LOST in metadata via FileErrorCallback, after which further segment results are ignored. In
 * size-only mode no segment tasks exist and start goes straight to the size update.
 */
package com.peldavik.f.scrub2;

import com.peldavik.proto.FILEDATAMODEL;
import com.peldavik.proto.MRCDATAMODEL;
import com.peldavik.proto.REMOTEMAINTENANCE;
import com.peldavik.client.JniFileOperations;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.maintenance.MaintenanceDispatcher;
import com.peldavik.maintenance.VolumeRef;
import com.peldavik.maintenance.rpc.LocalStorageTarget;
import com.peldavik.f.scrub.ReplicaSetOperations;
import com.peldavik.f.volumeprogress.FileProgressRecorder;
import com.peldavik.metadata.MetadataRequests;
import com.peldavik.proto.FILEDATAMODEL.Segment;
import com.peldavik.proto.MRCDATAMODEL.FileErrorDetails.ErrorCode;
import com.peldavik.proto.REMOTEMAINTENANCE.CheckConsistencyResponse.Result;
import com.peldavik.util.Codec;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

public class FileScrubber extends Callback {
    final VolumeRef fileInfo;
    private final Collection segmentScrubbers;
    private final MetadataRequests metadata;
    private final JniFileOperations client;
    final Callback parent;
    /**
     * Shared with FileErrorCallback through this package-visible field; its ok flag here marks a
     * file already being reported lost.
     */
    final FileScrubResult result;
    private final boolean updateSizesOnly;
    private final boolean ecConsistencyCheckOnly;
    final FileProgressRecorder fileStore;
    /**
     * Highest truncate epoch seen across segment results, paired with the largest truncate size
     * reported within that epoch; both start at zero.
     */
    private long latestTruncateEpoch;
    private long latestTruncateSize;
    /**
     * Segment results still expected; the size update runs when this reaches zero.
     */
    int pendingSegments;

    public FileScrubber(
            VolumeRef fileInfo, ReplicaSetOperations fileCache,
            JniFileOperations client, LocalStorageTarget log,
            MetadataRequests metadata, MaintenanceDispatcher scheduler,
            FileProgressRecorder fileStore, boolean ecConsistencyCheckOnly,
            boolean updateSizesOnly, Callback parent) throws ErrorResponseException {
        this.fileInfo = fileInfo;
        this.metadata = metadata;
        this.client = client;
        this.parent = parent;
        this.updateSizesOnly = updateSizesOnly;
        this.ecConsistencyCheckOnly = ecConsistencyCheckOnly;
        this.fileStore = fileStore;
        this.result = new FileScrubResult(fileInfo);

        if (updateSizesOnly) {
            this.segmentScrubbers = Collections.emptyList();
        } else {
            this.segmentScrubbers = new ArrayList();

            // One task per segment in layout order, each reporting back to this scrubber.
            for (FILEDATAMODEL.Segment segment : fileInfo.getFileLayout().getSegmentList()) {
                this.segmentScrubbers.add(
                        new SegmentScrubTask(
                                fileInfo, segment, metadata, fileCache, log,
                                scheduler, fileStore, ecConsistencyCheckOnly,
                                this));
            }
        }
    }

    public void start() {
        if (updateSizesOnly) {
            assert segmentScrubbers.isEmpty();
            checkFileSize();
            return;
        }

        if (segmentScrubbers.isEmpty()) {
            // Without segments there is nothing to scrub: a positive size from the file info is
            // copied and the result is reported at once, with no size update.
            if (fileInfo.getFileSize() > 0) {
                result.size = fileInfo.getFileSize();
            }
            parent.onSuccess(result);
        } else {
            // The counter is set before any task starts, so a segment that reports during start
            // cannot drive it to zero while others are still unstarted.
            pendingSegments = segmentScrubbers.size();
            for (SegmentScrubTask segmentScrubber :
                    (Collection<SegmentScrubTask>) segmentScrubbers) {
                segmentScrubber.start();
            }
        }
    }

    /** Applies the next scrub result from a SegmentScrubTask. */
    public void onSegmentResult(SegmentScrubResult segmentResult) {
        // Once reportLostFile has run, later results neither change states nor decrement
        // pendingSegments.
        if (result.ok) {
            // file already reported as lost, ignore further results
            return;
        }
        // Each state is replaced by the segment's value whenever isWorseThan holds for it;
        // reaching PERMANENT_ERROR marks the file lost and returns before the counter is
        // decremented, so the size update never runs for this file.
        if (result.parityState.isWorseThan(segmentResult.getAggregateState())) {
            result.parityState = segmentResult.getAggregateState();
            if (result.parityState == ScrubOutcome.PERMANENT_ERROR) {
                // parity problem, irrecoverable - END
                failFile(Codec.formatMessage("unable to correct corrupted data at segment offset %d",
                        segmentResult.getSegmentOffset()));
                return;
            }
        }
        // The checksum state follows the segment's replica aggregate; the message names the first
        // stripe with a permanent error.
        if (result.checksumState.isWorseThan(segmentResult.getReplicaAggregateState())) {
            result.checksumState = segmentResult.getReplicaAggregateState();
            if (result.checksumState == ScrubOutcome.PERMANENT_ERROR) {
                // replica problem, irrecoverable - END
                failFile(Codec.formatMessage(
                        "unable to sync data between replicas at segment offset %d, stripe index %d",
                        segmentResult.getSegmentOffset(), segmentResult.findFirstPermanentError()));
                return;
            }
        }
        if (result.metaState.isWorseThan(segmentResult.getOverallState())) {
            result.metaState = segmentResult.getOverallState();
            // The message lists the stale stripes when the segment reports any.
            if (result.metaState == ScrubOutcome.PERMANENT_ERROR) {
                // ec encoding problem, irrecoverable - END
                failFile(
                        segmentResult.getStaleStripes().isEmpty() ?
                                Codec.formatMessage(
                                        "unable to restore EC encoding at segment offset %d",
                                        segmentResult.getSegmentOffset())
                                :
                                Codec.formatMessage(
                                        "unable to restore EC encoding at segment offset %d for stripes %s",
                                        segmentResult.getSegmentOffset(), segmentResult.getStaleStripes()));

                return;
            }
        }
        // In consistency-check mode the result keeps the segment result with the highest enum
        // ordinal, null counting as lowest; reaching INCONSISTENT marks the file lost.
        if (ecConsistencyCheckOnly) {
            if (null != segmentResult.getConsistencyResult()
                    && (null == result.consistencyResult
                    || (result.consistencyResult.ordinal()
                    < segmentResult.getConsistencyResult().ordinal()))) {
                result.consistencyResult = segmentResult.getConsistencyResult();
                if (result.consistencyResult == REMOTEMAINTENANCE.CheckConsistencyResponse.Result.INCONSISTENT) {
                    failFile("EC consistency check concluded with 'inconsistent'");
                    return;
                }
            }
        }
        // The flags accumulate with OR, so one flagged segment marks the whole file.
        result.failed |= segmentResult.isFailed();
        result.checksumViolated |= segmentResult.isViolated();
        trackProgress(segmentResult);

        // Only the last result triggers the size update: with three segments, the third non-fatal
        // result brings the count from 1 to 0.
        --pendingSegments;
        if (pendingSegments == 0) {
            checkFileSize();
        }
    }

    public void onVoidResult(Void v) {
        assert false : "This block should be unreachable.";
    }

    /**
     * Keeps the newest (epoch, size) pair: a lower epoch is ignored, a higher epoch resets the
     * size to -1 so any size is taken, and within one epoch a smaller size is ignored. Example:
     * stored (3, 100); (2, 500) and (3, 50) are ignored, then (4, 10) becomes the stored pair.
     */
    private void trackProgress(SegmentScrubResult segmentResult) {
        if (latestTruncateEpoch > segmentResult.getTruncateEpoch()) {
            // ignore non-latest file state
            return;
        }
        if (latestTruncateEpoch < segmentResult.getTruncateEpoch()) {
            // this state comes after the latest one seen so far, reset
            latestTruncateSize = -1;
        }
        if (latestTruncateSize > segmentResult.getTruncateSize()) {
            // ignore non-latest file state
            return;
        }
        latestTruncateSize = segmentResult.getTruncateSize();
        latestTruncateEpoch = segmentResult.getTruncateEpoch();
    }

    private void checkFileSize() {
        // The update uses the file's resolved storage descriptor, volume id and key.
        client.queueUpdateFileSize(
                fileInfo.resolveStorageDescriptor(fileInfo.getFileStorageDescriptor()),
                fileInfo.getVolumeId(), fileInfo.getFileKey().longValue(),
                new SizeCheckCallback(this));
    }

    private void failFile(String errorMessage) {
        // No log text is passed, so FileErrorCallback logs nothing for these failures.
        reportLostFile(errorMessage, null);
    }

    final void reportLostFile(String errorMessage, String logMessage) {
        // Set before the metadata call so that segment results arriving meanwhile are dropped by
        // onSegmentResult.
        result.ok = true;
        metadata.setFileError(
                result.getFile().getVolumeId(), result.getFile().getFileKey().longValue(),
                MRCDATAMODEL.FileErrorDetails.ErrorCode.LOST, errorMessage,
                new FileErrorCallback(this, logMessage));
    }

    @Override
    public void handle(Object o) {
        onSegmentResult((SegmentScrubResult) o);
    }

    @Override
    public void onError(Object o) {
        onVoidResult((Void) o);
    }
}
