/*
 * Base for a request to an external storage location that may fail and be retried later. run
 * starts the request with a RetryCallback. A failure thrown at once takes the same path as one
 * reported later: non-network errors are counted, then the strategy chooses between scheduleRetry
 * and failing the completion callback. scheduleRetry sets the next retry time with exponential
 * backoff and enqueues the task on RetryDispatcher, which hands it to a TaggingRequest. Subclasses
 * supply the request, the bucket URL for metric labels, and how a looked-up location is applied.
 */
package com.peldavik.copy;

import com.peldavik.proto.GLOBALCONFIGURATION;
import com.peldavik.proto.Metrics;
import com.peldavik.proto.RPC;
import com.google.protobuf.ByteString;
import com.peldavik.constants.DoubleConstant;
import com.peldavik.constants.TimeConstant;
import com.peldavik.foundation.Clock;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.http.HttpClient2;
import com.peldavik.maintenance.AccessContext;
import com.peldavik.metadata.MetadataRequests;
import com.peldavik.metrics.RetryCounter;
import com.peldavik.proto.GLOBALCONFIGURATION.ExternalStorageLocation;
import com.peldavik.proto.Metrics.MetricDescription.Unit;
import com.peldavik.proto.RPC.ErrorType;
import com.peldavik.proto.RPC.RPCHeader.ErrorResponse;

import java.util.concurrent.TimeUnit;

public abstract class ExternalCopyTask {

    // @formatter:off
    protected final HttpClient2 httpClient;

    /**
     * Picked once in the constructor: tasks without an external location id use noKeyStrategy, and
     * all others use sharedKeyStrategy.
     */
    final OwnTasksFilter strategy;
    final Callback completionCallback;

    private static final String EXTERNAL_LOCATION_ID_PREFIX = "external-location-id=";
    private static final String URL_PREFIX = "url=";
    static final RetryCounter otherRequestsMetric =
            new RetryCounter("/copydispatcher/external_location/other_requests", Metrics.MetricDescription.Unit.NO_UNIT,
                    "Number of non-io requests to an external location");
    private static final RetryCounter accessDeniedMetric =
            new RetryCounter("/copydispatcher/external_location/access_denied", Metrics.MetricDescription.Unit.NO_UNIT,
                    "Number of access denied errors for an external location");
    private static final RetryCounter unavailableMetric =
            new RetryCounter("/copydispatcher/external_location/unavailable", Metrics.MetricDescription.Unit.NO_UNIT,
                    "Number of connection failure errors for an external location");
    /**
     * Both strategies are static, so every task shares the same two instances.
     */
    private static final OwnTasksFilter sharedKeyStrategy = new CountTasksVisitor();
    private static final OwnTasksFilter noKeyStrategy = new ResumeTaskVisitor();

    /**
     * Exponential backoff for cloud retries: factor that base^attempt is multiplied with.
     */
    private static final TimeConstant retryBackoffFactor = new TimeConstant("copyDispatcher.retryExpBackoffFactor", 2L, TimeUnit.SECONDS);

    /**
     * Exponential backoff for cloud retries: delay = this^attempt * factor.
     */
    private static final DoubleConstant retryBackoffBase = new DoubleConstant("copyDispatcher.retryExpBackoffBase", 1.5);

    /**
     * Upper bound on any single backoff delay, default 60 s.
     */
    private static final TimeConstant retryBackoffMaximum = new TimeConstant("copyDispatcher.retryExpBackoffMaximum", 60L, TimeUnit.SECONDS);

    private final ByteString externalLocationKey;
    private final ByteString externalLocationId;

    private final RetryDispatcher dispatcher;

    private final MetadataRequests metadata;

    private final AccessContext taskDescriptor;

    /**
     * 0 means no retry is pending. scheduleRetry sets this value and isRetryDue resets it, and
     * RetryDispatcher orders its queue by it.
     */
    private long nextRetryTime;
    /**
     * This class never resets the count, so each later retry of the same task waits at least as
     * long, up to the maximum.
     */
    private int retryCount;
    // @formatter:on

    ExternalCopyTask(final RetryDispatcher dispatcher, final MetadataRequests metadata, final HttpClient2 httpClient,
            final AccessContext taskDescriptor, final ByteString externalLocationKey, final ByteString externalLocationId,
            final Callback callback) {
        this.metadata = metadata;
        this.dispatcher = dispatcher;
        this.taskDescriptor = taskDescriptor;
        this.externalLocationId = externalLocationId;
        this.externalLocationKey = externalLocationKey;
        this.httpClient = httpClient;
        strategy = externalLocationId == null ? noKeyStrategy : sharedKeyStrategy;
        completionCallback = callback;
    }

    public void run() {
        try {
            startRequest(new RetryCallback(this));
        } catch (final ErrorResponseException e) {
            // Uses the same counting rule as RetryCallback.handleError: only non-network errors
            // add to the per-URL request count.
            if (e.getErrorResponse().getErrorType() != RPC.ErrorType.NETWORK_ERROR) {
                otherRequestsMetric.increment(URL_PREFIX + getBucketUrl());
            }
            if (strategy.shouldRetry(e.getErrorResponse())) {
                scheduleRetry(e.getErrorResponse());
            } else {
                completionCallback.onFailure(e.getErrorResponse());
            }
        }
    }

    protected abstract void startRequest(Callback cb) throws ErrorResponseException;

    /**
     * Applies the settings of the given external storage {@code location} to this task.
     */
    protected abstract void handleLocation(GLOBALCONFIGURATION.ExternalStorageLocation location);

    /** Returns the bucket url that is used in metrics. */
    protected abstract String getBucketUrl();

    /**
     * Fails the task with the given response.
     */
    public void fail(final RPC.RPCHeader.ErrorResponse response) {
        completionCallback.onFailure(response);
    }

    final void scheduleRetry(final RPC.RPCHeader.ErrorResponse error) {
        // The retry time must be set before enqueue, because the dispatcher asserts it is positive
        // and sorts by it.
        updateRetryTime();
        // Per-location metrics are kept only when the task has a location id, and only for
        // access-denied and network errors.
        if (externalLocationId != null) {
            switch (error.getErrorType()) {
            case ACCESS_DENIED:
                accessDeniedMetric.increment(EXTERNAL_LOCATION_ID_PREFIX + externalLocationId.toStringUtf8());
                break;

            case NETWORK_ERROR:
                unavailableMetric.increment(EXTERNAL_LOCATION_ID_PREFIX + externalLocationId.toStringUtf8());
                break;
            }
        }
        dispatcher.enqueue(this);
    }

    /** A short description of the task. */
    public String describe() {
        return taskDescriptor.getDescription();
    }

    private void updateRetryTime() {
        retryCount++;
        // Example with the defaults, base 1.5 and factor 2 s: retry 1 waits 2 s, retry 2 waits 4
        // s, and retry 3 waits 6 s.
        nextRetryTime = Clock.currentTimeMillis() + computeBackoff(retryCount);
    }

    private static long computeBackoff(final long retries) {
        // base^retries is truncated to a whole number before multiplying, so 1.5 becomes 1 and
        // 2.25 becomes 2. The product is then capped: retry 10 gives 57 * 2000 = 114000 ms, which
        // is capped to 60000.
        return (long) Math.min((double) (long) Math.pow(retryBackoffBase.get(), retries) * retryBackoffFactor.getInMs(),
                retryBackoffMaximum.getInMs());
    }

    public boolean isRetryDue(final long now) {
        // Returns true at most once per scheduling. After the reset to 0, calls return false until
        // scheduleRetry sets a new time.
        if (nextRetryTime > 0 && nextRetryTime <= now) {
            nextRetryTime = 0;
            return true;
        }
        return false;
    }

    ByteString getExternalLocationId() {
        return externalLocationId;
    }

    ByteString getExternalLocationKey() {
        return externalLocationKey;
    }

    long getNextRetryTime() {
        return nextRetryTime;
    }

    public MetadataRequests getMetadata() {
        return metadata;
    }
}
