/*
 * One listener is attached to each request a QuorumTracker sends, keyed by request id and replica.
 * On the answer it stops the request timer, passes the decoded response or the error response to
 * the tracker, and then asks the tracker to check completion.
 */
package com.peldavik.db.replication;

import com.google.protobuf.Message;
import com.peldavik.foundation.PBRPCException;
import com.peldavik.foundation.pbrpc.client.ResponseCallback;
import com.peldavik.foundation.pbrpc.client.RpcControl;
import com.peldavik.metrics.BucketedTimer;

/**
 * Answer of one request of a {@link QuorumTracker}: counts it as success or error for its slot
 * and lets the tracker check whether all requests have answered.
 */
class QuorumResponseListener implements ResponseCallback {
    final QuorumTracker tracker;
    final BucketedTimer requestTimer;
    final String statsTag;
    final int requestId;
    final DeviceId replica;

    QuorumResponseListener(QuorumTracker tracker, BucketedTimer requestTimer, String statsTag,
            int requestId, DeviceId replica) {
        this.tracker = tracker;
        this.requestTimer = requestTimer;
        this.statsTag = statsTag;
        this.requestId = requestId;
        this.replica = replica;
    }

    @Override
    public void handleResponse(RpcControl control) {
        // The timer is optional; with a stats tag the time is recorded under that tag.
        if (requestTimer != null) {
            if (statsTag != null) {
                requestTimer.stopQualified(statsTag);
            } else {
                requestTimer.stop();
            }
        }
        try {
            Message response = control.getResponse();
            tracker.onSuccess(requestId, replica, response);
        } catch (PBRPCException e) {
            tracker.onError(requestId, replica, e.getErrorResponse());
        }
        // Called after either outcome, so the tracker re-checks once for each answer.
        tracker.checkCompletion();
    }
}
