/*
 * Copies Jetty request and connection statistics into four tagged metrics. The constructor looks
 * up one tagged counter per value and keeps it in a field. start() schedules a JettyUpdateTask
 * built around this updater, and updateMetrics() writes the current Jetty values into those
 * counters. shutdown() cancels the scheduled task if start() has run.
 */
package com.peldavik.health;

import com.peldavik.constants.TimeConstant;
import com.peldavik.foundation.concurrent.PeriodicScheduler;
import com.peldavik.metrics.Counter;
import com.peldavik.metrics.CounterMetric;
import com.peldavik.metrics.GaugeMetric;
import com.peldavik.proto.Metrics.MetricDescription.Unit;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.eclipse.jetty.io.ConnectionStatistics;
import org.eclipse.jetty.server.handler.StatisticsHandler;

/** Exports Jetty metrics. */
public class JettyMetricsUpdater {

    /**
     * The 31-second default is read in milliseconds once, when start() schedules the task, so
     * later changes do not affect a task that is already running.
     */
    private static final TimeConstant UPDATE_INTERVAL = new TimeConstant(
        "common.updateJettyMetricsInterval", 31, TimeUnit.SECONDS);

    /**
     * The metrics are static, so every updater instance gets its counters from the same four
     * metrics under the same type tags.
     */
    private static final CounterMetric REQUEST_COUNT =
        new CounterMetric(
            "/jetty/request/count",
            Unit.NO_UNIT,
            "Jetty request count metrics, sharded by metric type.");

    private static final GaugeMetric REQUEST_DURATION =
        new GaugeMetric(
            "/jetty/request/duration",
            Unit.MILLISECONDS,
            "Jetty request duration metrics, sharded by metric type.");

    private static final GaugeMetric CONNECTION_COUNT =
        new GaugeMetric(
            "/jetty/connection/count",
            Unit.NO_UNIT,
            "Jetty connection count metrics, sharded by metric type.");

    private static final GaugeMetric CONNECTION_DURATION =
        new GaugeMetric(
            "/jetty/connection/duration",
            Unit.MILLISECONDS,
            "Jetty connection duration metrics in milliseconds, sharded "
                + "by metric type.");

    /**
     * The updater only reads these statistics sources; it never resets or closes them.
     */
    private final StatisticsHandler statisticsHandler;
    private final ConnectionStatistics connectionStatistics;
    private final PeriodicScheduler scheduler;

    private final Counter requestsTotal;
    private final Counter requestsActive;
    private final Counter requestsMaxActive;
    private final Counter requestsTimedOut;

    private final Counter requestDurationStdDev;
    private final Counter requestDurationMean;
    private final Counter requestDurationMax;

    private final Counter connectionsTotal;
    private final Counter connectionsActive;
    private final Counter connectionsMaxActive;

    private final Counter connectionDurationStdDev;
    private final Counter connectionDurationMean;
    private final Counter connectionDurationMax;

    /**
     * Stays null until start(), and shutdown() relies on that to tell whether anything was
     * scheduled.
     */
    private ScheduledFuture scheduled;

    /**
     * Creates object for collecting Jetty metrics.
     *
     * @param scheduler for triggering updates
     * @param statisticsHandler delivering request statistics
     * @param connectionStatistics delivering connection statistics
     */
    public JettyMetricsUpdater(
            PeriodicScheduler scheduler,
            final StatisticsHandler statisticsHandler,
            final ConnectionStatistics connectionStatistics) {
        this.scheduler = scheduler;
        this.statisticsHandler = statisticsHandler;
        this.connectionStatistics = connectionStatistics;

        // Each tag picks one series of the shared metric, and the field keeps it so updateMetrics
        // needs no lookups.
        requestsTotal = REQUEST_COUNT.counter("type=total");
        requestsActive = REQUEST_COUNT.counter("type=active");
        requestsMaxActive = REQUEST_COUNT.counter("type=maxActive");
        // Jetty's expires count, meaning async requests that timed out, is exported under the
        // timedout_async tag.
        requestsTimedOut = REQUEST_COUNT.counter("type=timedout_async");

        requestDurationStdDev = REQUEST_DURATION.counter("type=stdDev");
        requestDurationMean = REQUEST_DURATION.counter("type=mean");
        requestDurationMax = REQUEST_DURATION.counter("type=max");

        connectionsTotal = CONNECTION_COUNT.counter("type=total");
        connectionsActive = CONNECTION_COUNT.counter("type=active");
        connectionsMaxActive = CONNECTION_COUNT.counter("type=maxActive");

        connectionDurationStdDev = CONNECTION_DURATION.counter("type=stdDev");
        connectionDurationMean = CONNECTION_DURATION.counter("type=mean");
        connectionDurationMax = CONNECTION_DURATION.counter("type=max");
    }

    /** Schedules the periodic update. */
    public void start() {
        // Guarded only by an assertion, so with assertions disabled a second start schedules a
        // second task and loses the first handle.
        assert scheduled == null : "Metrics updater has already been started.";
        // An initial delay of 0 exports the first values right away instead of after one interval.
        scheduled = scheduler.schedulePeriodic(
                new JettyUpdateTask(this), 0, UPDATE_INTERVAL.getInMs());
    }

    public void shutdown() {
        // Calling this before start() does nothing. The handle is not cleared afterwards, so a
        // later start() would trip the assertion.
        if (scheduled != null) {
            // Passing true lets cancellation interrupt an update that is in progress, which may
            // leave some counters updated and others not.
            scheduled.cancel(true);
        }
    }

    /**
     * Each counter is overwritten with the current value rather than added to, so running it more
     * than once between exports does not double the totals.
     */
    final void updateMetrics() {
        requestsTotal.set(statisticsHandler.getRequests());
        requestsActive.set(statisticsHandler.getRequestsActive());
        requestsMaxActive.set(statisticsHandler.getRequestsActiveMax());
        requestsTimedOut.set(statisticsHandler.getExpires());

        // Jetty reports these as doubles; abs and truncation turn them into non-negative whole
        // milliseconds for the counter.
        requestDurationStdDev.set((long)
                Math.abs(statisticsHandler.getRequestTimeStdDev()));
        requestDurationMean.set((long)
                Math.abs(statisticsHandler.getRequestTimeMean()));
        // The maximum is already a whole number of milliseconds, so it needs none of the rounding
        // used for the mean and standard deviation.
        requestDurationMax.set(statisticsHandler.getRequestTimeMax());

        // Request and connection values are read one by one without a shared snapshot, so the
        // values in one update may come from slightly different moments.
        connectionsTotal.set(connectionStatistics.getConnectionsTotal());
        // The current number of open connections is exported under the active tag, next to the
        // total and the peak.
        connectionsActive.set(connectionStatistics.getConnections());
        connectionsMaxActive.set(connectionStatistics.getConnectionsMax());

        connectionDurationStdDev.set((long)
                Math.abs(connectionStatistics.getConnectionDurationStdDev()));
        connectionDurationMean.set((long)
                Math.abs(connectionStatistics.getConnectionDurationMean()));
        // The connection maximum is a whole number as well and goes in unchanged, like the request
        // maximum.
        connectionDurationMax.set(connectionStatistics.getConnectionDurationMax());
    }
}
