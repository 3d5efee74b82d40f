/*
 * Collects the per-chunk results of one object check and sends a single CheckObjectResponse or
 * error once the expected number of chunk results has arrived. handle and onError are synchronized
 * and each counts one chunk, so only the call that brings the count to expectedCount sends.
 * Sending releases the admission reservation, decrements the in-flight counter and stops the
 * latency timer.
 */
package com.peldavik.data.localstore.ops;

import com.peldavik.proto.RPC;
import com.peldavik.proto.STORAGESERVICEMANAGEMENT;
import com.peldavik.data.metadata.CachedObjectRef;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.metrics.HistogramTimer;
import com.peldavik.proto.RPC.RPCHeader.ErrorResponse;
import com.peldavik.proto.STORAGESERVICEMANAGEMENT.CheckObjectResponse;
import com.peldavik.proto.STORAGESERVICEMANAGEMENT.CheckObjectResponse.Builder;

/**
 * Aggregates the chunk results of one object check into a single response. Access to mutable
 * fields is synchronized.
 */
class ScrubAggregateCallback extends Callback<CachedObjectRef, RPC.RPCHeader.ErrorResponse> {

    private final ScrubOperation scrub;

    private final String fileId;
    private final long objectNumber;
    /**
     * ScrubOperation passes the object's check size here, so the release on completion returns
     * exactly the bytes reserved at admission.
     */
    private final long expectedEpoch;
    private final HistogramTimer permit;
    private final Callback responder;
    private final int expectedCount;

    private RPC.RPCHeader.ErrorResponse error;
    private boolean invalidChecksum;
    /** The sum of the sizes received from aggregated responses */
    private int totalSize;

    /** The object version of the last aggregated response */
    private long lastObjectVersion;

    private int receivedCount;

    private static final boolean assertionsOff = !ScrubOperation.class.desiredAssertionStatus();

    ScrubAggregateCallback(ScrubOperation scrub, String fileId,
            long objectNumber, long expectedEpoch, HistogramTimer timer,
            int index, Callback responder) {
        this.scrub = scrub;
        this.fileId = fileId;
        this.objectNumber = objectNumber;
        this.expectedEpoch = expectedEpoch;
        this.permit = timer;
        this.expectedCount = index;
        this.responder = responder;
    }

    @Override
    public synchronized void handle(CachedObjectRef result) {
        // With assertions enabled a null result raises AssertionError; otherwise it fails with a
        // NullPointerException at result.objectRef.
        if (!assertionsOff && result == null) {
            throw new AssertionError();
        }

        // A result with no object reference still counts toward completion but adds no size,
        // version or checksum flag.
        if (result.objectRef != null) {
            if (!result.cacheable) {
                Logging.logMessage(Logging.LEVEL_WARN, this, "Corrupted object found "
                        + "(f:%s o:%d v:%d)", fileId, objectNumber,
                        result.objectRef.objectVersion);
                invalidChecksum = true;
            }

            totalSize += result.objectRef.size;
            lastObjectVersion = result.objectRef.objectVersion;
        }
        receivedCount++;
        if (receivedCount == expectedCount) {
            sendCheckObjectResponse();
        }
    }

    @Override
    public synchronized void onError(RPC.RPCHeader.ErrorResponse response) {
        // Each error overwrites the previous one, so the last error received is the one reported,
        // and any error replaces the success response.
        error = response;
        receivedCount++;

        if (receivedCount == expectedCount) {
            sendCheckObjectResponse();
        }
    }

    /** Not synchronized because only called with the lock already held */
    private void sendCheckObjectResponse() {
        scrub.admissionControl.release(expectedEpoch);

        if (error == null) {
            final STORAGESERVICEMANAGEMENT.CheckObjectResponse.Builder builder =
                    STORAGESERVICEMANAGEMENT.CheckObjectResponse.newBuilder()
                            .setObjectVersion(lastObjectVersion)
                            .setObjectSize(totalSize)
                            .setInvalidChecksumOnOsd(invalidChecksum);

            // The counter is decremented in finally so it falls even if the responder throws; on
            // the error path it falls before onFailure is called.
            try {
                responder.onSuccess(builder.build());
            } finally {
                scrub.throttle.decrement();
            }
        } else { // pass on the error response
            scrub.throttle.decrement();
            responder.onFailure(error);
        }

        this.permit.stop();
    }
}
