/*
 * Gates requests to the local data service through a RequestLimiterBase: a request that gets a
 * slot is wrapped and sent, otherwise it waits in a backlog ordered by RpcRequest's comparison.
 * LocalRequestCallback reports each response back here, releasing the slot or re-backlogging on a
 * retryable error, and each of its paths calls drainBacklog, which sends backlogged requests in
 * order until the limiter refuses one. Release and retry rates, in-flight count, limit and backlog
 * size form one status row. Sequence numbers are checked to be drawn on the maintenance thread, so
 * dispatch runs there.
 */
package com.peldavik.maintenance.rpc;

import com.peldavik.proto.Metrics;
import com.peldavik.proto.RPC;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.maintenance.MaintenanceTaskExecutor;
import com.peldavik.metrics.CounterMetric;
import com.peldavik.metrics.LatencyHistogramMetric;
import com.peldavik.metrics.Metric;
import com.peldavik.proto.Metrics.MetricDescription.Unit;
import com.peldavik.proto.RPC.ErrorType;
import com.peldavik.proto.RPC.RPCHeader.ErrorResponse;
import com.peldavik.statusserver.StatusProvider;

import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Controls how many requests are concurrently sent to the local data
 * service. Requests that cannot be sent right away, or that failed with a
 * retryable error, are kept in a backlog and sent as soon as the limiter
 * admits them again.
 */
public class LocalRequestLimiter implements StatusProvider {

    static final LatencyHistogramMetric LATENCY_METRIC = new LatencyHistogramMetric(
            "/maintenance/local_request_latency",
            "Total task service RPC latencies",
            LatencyHistogramMetric.LATENCY_BOUNDS_MICROS);

    private static final CounterMetric RETRY_COUNTER = new CounterMetric("/maintenance/local_request_retry_counter",
            Metrics.MetricDescription.Unit.NO_UNIT,
            "Total number of request retries due to local back-pressure.");

    /**
     * Raised by RpcRequest.markSent and lowered by markCompleted, labelled with the request name.
     */
    static final Metric INFLIGHT_GAUGE = new Metric("/maintenance/local_requests_inflight",
            Metrics.MetricDescription.Unit.NO_UNIT,
            "Current number of local requests in flight.");

    /** Error types after which a request is put back into the backlog and
     * retried. */
    static final Set<RPC.ErrorType> RETRYABLE_ERRORS =
            Collections.unmodifiableSet(EnumSet.of(
                    RPC.ErrorType.QUEUE_FULL,
                    RPC.ErrorType.TIMEOUT,
                    RPC.ErrorType.RETRY));

    /** Error response for an internal overload; its error type is
     * retryable. */
    private static final RPC.RPCHeader.ErrorResponse OVERLOAD_RESPONSE =
            RPC.RPCHeader.ErrorResponse.newBuilder()
                    .setErrorType(RPC.ErrorType.QUEUE_FULL)
                    .setErrorMessage("internal overload retry").build();

    /**
     * QUEUE_FULL is in RETRYABLE_ERRORS, so a callback that receives this response puts the
     * request back in the backlog.
     */
    public static final RPC.RPCHeader.ErrorResponse overloadResponse() {
        return OVERLOAD_RESPONSE;
    }

    private final String metricPrefix;

    // Collection of sorted requests, after we ran out of available in-flight
    // slots.
    final SortedSet backlog;

    // Request limiting behaviour.
    private final RequestLimiterBase limiter;
    private final RateCounter requestRate;
    private final RateCounter retryRate;
    private final MaintenanceTaskExecutor executor;
    private long sequenceNumber;

    public LocalRequestLimiter(String metricPrefix,
                               RequestLimiterBase limiter,
                               MaintenanceTaskExecutor executor) {
        // Shown as the first column of getRows.
        this.metricPrefix = metricPrefix + "-local";
        this.limiter = limiter;
        this.executor = executor;
        // Natural ordering: higher priority first, then sequence plus penalty, then sequence; at
        // equal priority, a request with sequence 5 and penalty 1000 (1005) sorts after one with
        // sequence 900.
        this.backlog = new TreeSet<>();
        this.requestRate = new RateCounter();
        this.retryRate = new RateCounter();
    }

    public void submit(RpcRequest request, Callback handler) {
        dispatch(request, handler, false);
    }

    public void dispatch(RpcRequest request, Callback handler, boolean runAsync) {
        // These must be set before tryAcquire and backlog.add: the backlog orders by sequence and
        // resolveLocal reads responseHandler.
        request.runAsync = runAsync;
        request.responseHandler = handler;
        request.sequence = nextSequence();
        if (limiter.tryAcquire(request)) {
            Callback localCallback = resolveLocal(request);
            if (localCallback == null) {
                // No callback could be created; give the slot back.
                releaseRequest(request); 
                drainBacklog();
                return;
            }
            sendRequest(request, localCallback);
        } else {
            boolean added = backlog.add(request);
            assert added
                    : "Backlog already contains an equal request: " + request;
        }
    }

    @Override
    public List getRows() {
        // Columns are prefix, in-flight count, limit, release rate, retry rate and backlog size;
        // requestRate is recorded in releaseRequest, so it counts releases rather than
        // submissions.
        return Collections.singletonList(Arrays.asList(
                metricPrefix,
                String.valueOf(limiter.getInFlightCount()),
                String.valueOf(limiter.getLimit()),
                String.valueOf(requestRate.formatRate()),
                String.valueOf(retryRate.formatRate()),
                String.valueOf(backlog.size())));
    }

    Callback resolveLocal(RpcRequest request) {
        // The caller's handler is wrapped under the request's task id, and a null result means
        // nothing is sent; the LocalRequestCallback around it is wrapped under NO_TASK_ID instead.
        final Callback localCallback =
                executor.wrapCallback(request.getTaskId(),
                                      request.responseHandler);
        if (localCallback == null) {
            return null;
        }
        return executor.wrapCallback(MaintenanceTaskExecutor.NO_TASK_ID,
                new LocalRequestCallback(this, request, localCallback));
    }

    final void releaseRequest(RpcRequest request) {
        requestRate.record();
        limiter.release(request);
        request.signalReleased();
    }

    final void backlogRequest(RpcRequest request) {
        // The penalty is raised before the add because the TreeSet places the request by sequence
        // plus penalty; after three retries it is 3000, capped at 10000.
        request.addPenalty();
        boolean added = backlog.add(request);
        assert added
            : "Backlog already contains an equal request: " + request;
        retryRate.record();
        // Frees the slot without recording the release rate or signalling release.
        limiter.cancel(request);
        RETRY_COUNTER.increment();
    }

    final void drainBacklog() {
        Iterator iterator = backlog.iterator();
        while (iterator.hasNext()) {
            RpcRequest request = (RpcRequest) iterator.next();
            // Stops at the first refusal, so a later request in the order never overtakes an
            // earlier one that could not get a slot.
            if (!limiter.tryAcquire(request)) {
                break;
            }
            iterator.remove();

            Callback localCallback = resolveLocal(request);
            if (localCallback == null) {
                // No callback could be created; give the slot back.
                releaseRequest(request);
                // The slot was given back, so the next backlogged request may take it.
                continue;
            }
            sendRequest(request, localCallback);
        }
    }

    private void sendRequest(RpcRequest request, Callback localCallback) {
        // With runAsync, markSent and deliver run later on the executor through SendResponseTask;
        // otherwise here. markSent must come first, since markCompleted treats a request without a
        // running timer as already processed.
        if (request.runAsync) {
            executor.executeDirect(new SendResponseTask(this, request, localCallback));
        } else {
            request.markSent();
            request.deliver(localCallback);
        }
    }

    private long nextSequence() {
        MaintenanceTaskExecutor.checkMaintenanceThread();
        return sequenceNumber++;
    }
}
