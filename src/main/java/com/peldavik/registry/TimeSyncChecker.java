/*
 * Measures clock skew between this registry and its remote replicas and reports it through
 * counters, gauges and logs. onReplicaSetChanged rebuilds one time-source client per remote
 * replica and publishes the map through a volatile field. start schedules run once per sync check
 * interval, and each run queries every client once. For each peer, the measured difference plus
 * the round-trip time is compared with clockDiffThreshold, and half of that threshold is the
 * warning level.
 */
package com.peldavik.registry;

import com.peldavik.proto.Metrics;
import com.peldavik.proto.TIMESOURCE;
import com.peldavik.rpc.RetryOptions;
import com.google.common.collect.Lists;
import com.peldavik.constants.TimeConstant;
import com.peldavik.db.replication.DeviceId;
import com.peldavik.db.replication.ReplicaSet;
import com.peldavik.foundation.Clock;
import com.peldavik.foundation.FatalErrorHandler;
import com.peldavik.foundation.concurrent.ContextScope;
import com.peldavik.foundation.concurrent.ExecutionContext;
import com.peldavik.foundation.concurrent.PeriodicScheduler;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.metrics.Counter3;
import com.peldavik.metrics.Gauge3;
import com.peldavik.proto.Metrics.MetricDescription.Unit;
import com.peldavik.proto.TIMESOURCE.GetGlobalTimeRequest;
import com.peldavik.proto.TIMESOURCE.GetGlobalTimeResponse;
import com.peldavik.proto.TIMESOURCEServiceClient;
import com.peldavik.registry.database.DatabaseListener;
import com.peldavik.registry.database.ReplicaStatus;
import com.peldavik.rpc.ChannelFactory;
import com.peldavik.rpc.RetryOptions.RetryBehavior;

import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Periodically checks the time of the local registry against all known peer registries.
 */
public class TimeSyncChecker implements DatabaseListener, Runnable {
    private static final Counter3 outOfSyncCounter = new Counter3("/dir/time/out_of_sync",
            Metrics.MetricDescription.Unit.NO_UNIT,
            "Number of times the local service and a remote Registry are out of sync.");
    private static final Counter3 highClockSkewCounter = new Counter3("/dir/time/high_clock_skew",
            Metrics.MetricDescription.Unit.NO_UNIT,
            "Number of times the clock skew between local and remote Registry are high " +
                    " (1/2) of allowed threshold.");
    private static final Counter3 rttTooHighCounter = new Counter3("/dir/time/rtt_to_high",
            Metrics.MetricDescription.Unit.NO_UNIT,
            "Number of times the sync failed due to the rtt being too high.");
    private static final Counter3 requestFailedCounter = new Counter3("/dir/time/request_failed",
            Metrics.MetricDescription.Unit.NO_UNIT,
            "Number of failed attempts to fetch time from remote DIRs.");
    private static final Gauge3 maxClockDiff = new Gauge3("/dir/time/max_clock_diff",
            Metrics.MetricDescription.Unit.MILLISECONDS, "Maximum estimated/measured diff between " +
            "clocks (incl. communication RTT)");
    private static final Gauge3 latestClockCheckTs = new Gauge3("/dir/time/latest_clock_check_ts",
            Metrics.MetricDescription.Unit.MILLISECONDS,
            "Timestamp of the latest clock sync check run.");

    public static final TimeConstant syncCheckInterval = new TimeConstant(
            "registry.timeSync.checkInterval", 60, TimeUnit.SECONDS);

    private final ReplicaStatus database;
    /**
     * In milliseconds, since it is compared against differences of millisecond timestamps. It
     * bounds both the round-trip time and the calibrated clock difference.
     */
    private final long clockDiffThreshold;
    private final ChannelFactory channelFactory;
    private final PeriodicScheduler scheduler;

    /**
     * Maps peerName -> TIMESOURCEServiceClient
     */
    private volatile Map<String, TIMESOURCEServiceClient> peerClients;

    private ScheduledFuture checkTask;

    public TimeSyncChecker(long clockDiffThreshold, ReplicaStatus database,
                           ChannelFactory channelFactory, PeriodicScheduler scheduler) {
        this.clockDiffThreshold = clockDiffThreshold;
        this.database = database;
        this.channelFactory = channelFactory;
        this.scheduler = scheduler;

        this.peerClients = Collections.emptyMap();
    }

    @Override
    public void onReplicaSetChanged(ReplicaSet peers, boolean isMaster) {
        Logging.logMessage(Logging.LEVEL_INFO, this,
                "List of time-synchronized Registry services changed: %s " +
                        "(local device is primary: %s)",
                peers.getReplicas(), isMaster);

        final Map<String, TIMESOURCEServiceClient> newClients = new TreeMap<>();
        // Clients come from database.getRemoteReplicas(), not from the peers argument, which is
        // only logged. The TreeMap keys clients by device id text, so peers are checked in sorted
        // order.
        for (DeviceId deviceId : database.getRemoteReplicas()) {
            newClients.put(deviceId.toString(),
                    new TIMESOURCEServiceClient(channelFactory.createChannel(
                            Lists.newArrayList(deviceId.getQualifiedId()), RetryOptions.RetryBehavior.NEVER)));

        }
        // With no peers left the last-check gauge is cleared, since run only updates it per peer.
        if (newClients.isEmpty()) {
            latestClockCheckTs.clear();
        }
        peerClients = newClients;
    }

    /**
     * Checks the time offset of this registry against all known peer registries.
     */
    @Override
    public void run() {
        try {
            long maxObservedDiff = 0;
            // Read the volatile field once so the whole loop works on one consistent peer set even
            // if onReplicaSetChanged swaps it mid-run.
            final Map<String, TIMESOURCEServiceClient> clients = peerClients;
            for (Map.Entry<String, TIMESOURCEServiceClient> peer : clients.entrySet()) {
                // startTs and endTs bracket only the remote call, and endTs is also the local time
                // compared with the peer's answer.
                long startTs = Clock.currentTimeMillis();
                final TIMESOURCE.GetGlobalTimeResponse peerTimeResponse;
                try (final ContextScope ctx = ExecutionContext.enterWithPriority(3)) {
                    peerTimeResponse = peer.getValue().getGlobalTime(
                            TIMESOURCE.GetGlobalTimeRequest.getDefaultInstance());
                } catch (Throwable t) {
                    Logging.logMessage(Logging.LEVEL_WARN, this, "Getting time from peer failed: %s",
                            t.getMessage());
                    requestFailedCounter.increment();
                    continue;
                }
                long endTs = Clock.currentTimeMillis();

                // Raw difference between the peer's reported time and the local time on receipt.
                // For example, a peer reporting 1300 ms with endTs 1100 ms gives 200 ms.
                long localClockDiffCalibrated = Math.abs(
                        peerTimeResponse.getTimeInMilliseconds() - endTs);
                // The max-diff gauge tracks this raw difference before the round trip is added. It
                // also includes peers that are rejected below for a high round-trip time.
                maxObservedDiff = Math.max(localClockDiffCalibrated, maxObservedDiff);
                long rtt = endTs - startTs;

                // A round trip longer than the whole threshold is counted in rttTooHighCounter,
                // and the peer is skipped with no skew check and no update of the last-check
                // timestamp.
                if (rtt > clockDiffThreshold) {
                    Logging.logMessage(Logging.LEVEL_WARN, this,
                            "Getting time from peer %s took too long, clock sync not guaranteed.",
                            peer.getKey());
                    rttTooHighCounter.increment();
                    continue;
                }

                // the round trip adds to the uncertainty of the measured difference
                localClockDiffCalibrated += rtt;
                // With a 500 ms threshold, a 200 ms diff and a 100 ms rtt, the calibrated value is
                // 300 ms. That is above 250 ms, so it logs high skew; it would need to exceed 500
                // ms to count as out of sync. The messages print the raw difference by subtracting
                // rtt again.
                if (localClockDiffCalibrated > clockDiffThreshold) {
                    Logging.logMessage(Logging.LEVEL_ERROR, this,
                            "Out of sync with peer %s: diff=%dms rtt=%dms d_max=%dms. Please run " +
                                    "ntp.",
                            peer.getKey(), localClockDiffCalibrated - rtt, rtt, clockDiffThreshold);
                    outOfSyncCounter.increment();
                } else if (localClockDiffCalibrated > clockDiffThreshold / 2) {
                    Logging.logMessage(Logging.LEVEL_WARN, this,
                            "Registry clocks exhibit high skew, please check status of NTP service" +
                                    " on this machine and peer %s: diff=%dms rtt=%dms d_max=%dms. " +
                                    "Please run ntp.",
                            peer.getKey(), localClockDiffCalibrated - rtt, rtt, clockDiffThreshold);
                    highClockSkewCounter.increment();
                }
                // Set for every peer that passed the round-trip check, whatever its skew, so the
                // gauge ends at the last such peer's receive time.
                latestClockCheckTs.set(endTs);
            }

            // Set once per run; it is 0 when there are no peers or none answered.
            maxClockDiff.set(maxObservedDiff);

            if (Logging.isDebug()) {
                Logging.logMessage(Logging.LEVEL_DEBUG, this, "Checked time against %d peers, all in sync.",
                        clients.size());
            }
        } catch (Throwable t) {
            // Any failure in a run, including unexpected runtime errors, goes to FatalErrorHandler
            // instead of being logged here.
            FatalErrorHandler.handle(t);
        }
    }

    public void start() {
        // The initial delay and the period are both syncCheckInterval, which is 60 seconds by
        // default.
        checkTask = scheduler.schedulePeriodic(this, syncCheckInterval.getInMs(),
                syncCheckInterval.getInMs());
    }

    public void shutdown() {
        // Does nothing before start; cancel(true) interrupts a check that is in progress.
        if (checkTask != null) {
            checkTask.cancel(true);
        }
    }
}
