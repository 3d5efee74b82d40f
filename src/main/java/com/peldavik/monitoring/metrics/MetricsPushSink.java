/*
 * Serves push RPCs from monitored components: each request's descriptions and streams go into the
 * shared MetricsBuffer, and the response tells the client which metrics to send and how many
 * seconds to wait before pushing again. push is synchronized, so all mutable state here
 * (descriptions, sourceLastPush, requestMetrics, responseBuilder, lastPushTime, pushDelay) is
 * changed by one request at a time. The delay grows with the number of sources that pushed within
 * oldSourceAge, is recomputed at most once per updateInterval, and gets fresh random jitter on
 * every response. When disabled, clients are told to come back in 600 seconds and nothing is
 * stored.
 */
package com.peldavik.monitoring.metrics;

import com.google.common.collect.Sets;
import com.google.protobuf.ProtocolStringList;
import com.peldavik.constants.BooleanConstant;
import com.peldavik.constants.IntegerConstant;
import com.peldavik.constants.TimeConstant;
import com.peldavik.foundation.Clock;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.monitoring.EvalEngine;
import com.peldavik.metrics.Counter3;
import com.peldavik.metrics.Gauge;
import com.peldavik.proto.Metrics.MetricDescription;
import com.peldavik.proto.Metrics.MetricDescription.Unit;
import com.peldavik.proto.MetricsDataSink.PushRequest;
import com.peldavik.proto.MetricsDataSink.PushResponse;
import com.peldavik.proto.MetricsDataSinkServiceSkeleton;
import com.peldavik.rpc.ErrorResponses;
import com.peldavik.rpc.RpcContext;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * Java-based push sink for metrics. Monitored components push metrics to this
 * service via the push(...) method.
 */
public class MetricsPushSink extends MetricsDataSinkServiceSkeleton {

    /**
     * Minimum time between two recomputations of the push delay.
     */
    private static final TimeConstant updateInterval = new TimeConstant("monitoring.pushSinkUpdateIntervalSeconds",
            1, TimeUnit.MINUTES);
    private static final TimeConstant initialPushDelay = new TimeConstant("monitoring.pushSinkInitialPushDelay", 30, TimeUnit.SECONDS);
    private static final TimeConstant maxPushDelay = new TimeConstant("monitoring.pushSinkMaxPushDelay", 5, TimeUnit.MINUTES);
    private static final TimeConstant oldSourceAge = new TimeConstant("monitoring.pushSinkOldSourceAge", 10, TimeUnit.MINUTES);
    /**
     * Each full group of this many live sources adds one second to the computed delay, before the
     * floor and cap apply.
     */
    private static final IntegerConstant targetRate = new IntegerConstant("monitoring.pushSinkTargetRate", 5);
    private static final BooleanConstant enabled = new BooleanConstant("monitoring.pushSinkEnabled", true);
    private static final Gauge liveSourcesGauge = new Gauge("/monitoring/push/live_source", Unit.NO_UNIT,
            "Number of sources that have recently pushed data");
    private static final Gauge pushDelayGauge = new Gauge("/monitoring/push/push_delay", Unit.SECONDS,
            "Current recommended push delay");
    private static final Counter3 pushRequestsCounter = new Counter3("/monitoring/push/push_requests", Unit.NO_UNIT,
            "Total number of push requests");

    /**
     * Requested from the start, before the registry reports any metric names.
     */
    private static final String[] defaultMetrics = {"/metrics/local_now_millis", "/metrics/global_now_millis"};

    private final EvalEngine registry;
    private final MetricsBuffer buffer;
    private final MetricRefresher hook;

    private final Map<String, MetricDescription> descriptions;
    private final Random random;

    /**
     * Keyed by a source's whole qualifier list; the value is the time of its latest push in
     * milliseconds.
     */
    private final Map<List<String>, Long> sourceLastPush;

    /**
     * Time of the last delay recomputation, not of the last push; starting at 0 makes the first
     * push recompute.
     */
    private long lastPushTime;
    /**
     * Seconds returned by computePushDelay, reused until the next recomputation.
     */
    private long pushDelay;

    private Set<String> requestMetrics;
    /**
     * Reused for every response; replaced only when refreshRequestMetrics sees a size change.
     */
    private PushResponse.Builder responseBuilder;

    public MetricsPushSink(EvalEngine registry, MetricsBuffer buffer, MetricRefresher hook) {
        this.registry = registry;
        this.buffer = buffer;
        this.hook = hook;
        this.random = new Random();
        this.descriptions = new HashMap<>();
        this.requestMetrics = Sets.newHashSet(defaultMetrics);
        this.sourceLastPush = new HashMap<>();
        this.pushDelay = initialPushDelay.getInMs();
        this.responseBuilder = PushResponse.newBuilder().addAllRequestMetric(requestMetrics);
    }

    /**
     * Descriptions are registered before the streams are buffered so the buffer can take their
     * value types, and the request-metric list is refreshed before the response is built from it.
     */
    @Override
    public synchronized void push(final PushRequest request, RpcContext context) {
        try {
            if (!enabled.get()) {
                PushResponse.Builder builder = PushResponse.newBuilder();
                if (!requestMetrics.isEmpty()) {
                    builder.addAllRequestMetric(requestMetrics);
                }
                // Ten minutes, so clients of a disabled sink come back rarely.
                builder.setNextPushInSeconds(600);
                context.sendResponse(builder.build(), null);
                return;
            }

            // hook may be null, in which case no refresh happens.
            if (hook != null)
                hook.refresh();

            pushRequestsCounter.increment();
            registerDescriptions(request);
            refreshRequestMetrics();
            // The first qualifier keys the entries in the buffer; a request with no qualifiers
            // throws here and gets an internal error response from the catch below.
            buffer.addStreams(request.getQualifier(0), request.getQualifierList(), request.getStreamList());
            recordPush(request);
            context.sendResponse(responseBuilder.build(), null);
        } catch (ErrorResponseException t) {
            context.sendErrorResponse(t.getErrorResponse());
        } catch (Throwable t) {
            Logging.logError(Logging.LEVEL_ERROR, "Error during push processing", t);
            context.sendErrorResponse(ErrorResponses.fromInternalError(t));
        }
    }

    private void recordPush(PushRequest request) {
        final long now = Clock.currentTimeMillis();
        recordSource(request.getQualifierList(), now);
        responseBuilder.setNextPushInSeconds(nextPushDelay(now));
    }

    /**
     * The first description per name wins and later ones with the same name are ignored. The
     * buffer is re-fed every known description only when a new name appeared.
     */
    private void registerDescriptions(PushRequest request) {
        boolean changed = false;
        for (MetricDescription md : request.getDescriptionList()) {
            // only descriptions not seen before count as a change
            if (descriptions.putIfAbsent(md.getName(), md) == null)
                changed = true;
        }
        if (changed) {
            buffer.registerDescriptions(descriptions.values());
        }
    }

    /**
     * Only the sizes are compared, and names are only ever added to requestMetrics, never removed.
     */
    private void refreshRequestMetrics() {
        Set<String> metricNames = registry.getMetricNames();
        if (metricNames.size() != requestMetrics.size()) {
            requestMetrics.addAll(metricNames);
            responseBuilder = PushResponse.newBuilder();
            assert (!requestMetrics.isEmpty());
            responseBuilder.addAllRequestMetric(requestMetrics);
        }
    }

    /**
     * The qualifier list itself is the key, so two sources count as the same only if their whole
     * lists are equal.
     */
    void recordSource(ProtocolStringList qualifiers, long now) {
        sourceLastPush.put(qualifiers, now);
    }

    /**
     * Drops sources that have been silent longer than oldSourceAge while counting the rest, then
     * derives the delay in milliseconds and returns whole seconds. Example with defaults: 12 live
     * sources / 5 = 2 (integer division), giving 2,000 ms, raised to the 30,000 ms floor, so 30 s;
     * 1,600 sources give 320,000 ms, capped to 300,000, so 300 s.
     */
    long computePushDelay(long now) {
        Iterator<Long> lastPushIt = sourceLastPush.values().iterator();
        int numLiveSources = 0;
        while (lastPushIt.hasNext()) {
            long lastPush = lastPushIt.next();
            if (lastPush > now - oldSourceAge.getInMs()) {
                numLiveSources++;
            } else {
                lastPushIt.remove();
            }
        }

        liveSourcesGauge.set(numLiveSources);

        long delay = numLiveSources / targetRate.get() * 1000L;
        delay = Math.max(initialPushDelay.getInMs(), delay);
        if (delay > maxPushDelay.getInMs()) {
            Logging.logMessage(Logging.LEVEL_INFO, this, "Capping client metric push delay to %d seconds", maxPushDelay.getInS());
            delay = maxPushDelay.getInMs();
        }
        pushDelayGauge.set(delay / 1000);
        return delay / 1000;
    }

    private long nextPushDelay(long now) {
        // Recomputes at most once per updateInterval; pushes in between reuse the cached delay.
        if (lastPushTime < now - updateInterval.getInMs()) {
            lastPushTime = now;
            pushDelay = computePushDelay(now);
        }
        // Adds up to a fifth of the delay as jitter; for 30 s, nextInt(6) yields 0 to 5, so
        // clients get 30 to 35 s. nextInt needs a positive bound, which holds while the delay is
        // at least 5 s.
        return pushDelay + random.nextInt((int)pushDelay / 5);
    }
}
