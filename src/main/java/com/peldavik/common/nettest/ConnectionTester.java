/*
 * Receives connection test jobs from a management stream, runs them one at a time on a single
 * worker thread, and reports each result back. onResponse appends incoming jobs to a shared queue
 * and submits this runnable when no earlier run is still active. run drains that queue: for each
 * job it opens a channel to the job's target, runs the test, and attaches how much the host TCP
 * counters changed during the test before reporting. start must be called to open the stream, and
 * shutdown stops the stream and interrupts any active run.
 */
package com.peldavik.common.nettest;

import com.peldavik.proto.NETWORKTESTMGMT;
import com.peldavik.rpc.RetryOptions;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.peldavik.common.streaming.RefreshingService;
import com.peldavik.foundation.FatalErrorHandler;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.foundation.pbrpc.client.RpcControl;
import com.peldavik.metrics.Counter;
import com.peldavik.proto.NETWORKTESTMGMT.ConnectionTestJob;
import com.peldavik.proto.NETWORKTESTMGMT.ConnectionTestJobResult;
import com.peldavik.proto.NETWORKTESTMGMT.ConnectionTestJobResult.Builder;
import com.peldavik.proto.NETWORKTESTMGMT.ConnectionTestJobResult.MetricSample;
import com.peldavik.proto.NETWORKTESTMGMT.ReportConnectionTestJobResultRequest;
import com.peldavik.proto.NETWORKTESTMGMT.StreamConnectionTestJobsRequest;
import com.peldavik.proto.NETWORKTESTMGMT.StreamConnectionTestJobsResponse;
import com.peldavik.proto.NETWORKTESTMGMTServiceClient;
import com.peldavik.proto.NETWORKTESTPINGServiceClient;
import com.peldavik.rpc.ChannelFactory;
import com.peldavik.rpc.RetryOptions.RetryBehavior;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;

/**
 * Runs the connection test jobs streamed to this service and reports their results.
 */
public class ConnectionTester implements Runnable {

    private final ChannelFactory channelFactory;

    /**
     * Counters read before and after each test; their names become the metric sample names and
     * their differences become the values.
     */
    private static final Collection metricSuppliers = Arrays
            .asList(com.peldavik.health.HostMetricsCollector.tcpReorderedPackets,
                    com.peldavik.health.HostMetricsCollector.tcpRetransmitSegments);

    private final NETWORKTESTMGMTServiceClient managementClient;

    private final RefreshingService stream;
    private final String serviceUuid;

    private final ScheduledExecutorService executor;
    /**
     * Shared between onResponse, which adds jobs, and the worker thread, which polls them; a
     * concurrent queue lets both proceed without locking.
     */
    private final ConcurrentLinkedQueue pendingJobs;

    /**
     * Future of the latest submitted run, used both to decide whether a new run is needed and to
     * cancel it on shutdown.
     */
    private volatile Future pendingRun;

    public ConnectionTester(ChannelFactory channelFactory, String serviceUuid) {
        this.channelFactory = channelFactory;
        this.serviceUuid = serviceUuid;
        // Reports go through this client with unlimited retries, unlike the per-job test channels,
        // which never retry.
        this.managementClient = new com.peldavik.registry.service.RegistryClientFactory(channelFactory)
                        .createNetworkTestMgmtClient(RetryOptions.RetryBehavior.INFINITELY);

        // Only one thread, so two tests never run during the same measured counter interval.
        executor = Executors
                .newSingleThreadScheduledExecutor(
                        new ThreadFactoryBuilder()
                                .setUncaughtExceptionHandler(FatalErrorHandler.getHandler())
                                .setNameFormat("net-test-worker-%d").build());

        pendingJobs = new ConcurrentLinkedQueue();

        stream = new NetworkTestStream(this, "network-tester", serviceUuid,
                NETWORKTESTMGMT.StreamConnectionTestJobsResponse.getDefaultInstance(), executor, serviceUuid);
    }

    public void start() {
        stream.startStreaming(NETWORKTESTMGMT.StreamConnectionTestJobsRequest.newBuilder()
                .setServiceUuid(serviceUuid).build());
    }

    public void shutdown() {
        stream.shutdown();
        if (pendingRun != null) {
            pendingRun.cancel(true);
        }
    }

    NETWORKTESTMGMTServiceClient getManagementClient() {
        return managementClient;
    }

    /**
     * Received from the stream by {@link NetworkTestStream}
     */
    final void onResponse(NETWORKTESTMGMT.StreamConnectionTestJobsResponse response) {
        // An empty response adds nothing, so no run is submitted.
        if (response.getConnectionTestJobCount() == 0) return;

        pendingJobs.addAll(response.getConnectionTestJobList());
        // A run still looping checks the queue on each pass and picks up the new jobs, so a new
        // run is submitted only once the previous one has finished or was cancelled.
        if (pendingRun == null || pendingRun.isCancelled() || pendingRun.isDone()) {
            pendingRun = executor.submit(this);
        }
    }

    /**
     * Runs the jobs waiting on {@link #pendingJobs}
     */
    @Override
    public void run() {
        try {
            while (!pendingJobs.isEmpty()) {
                // Only run polls the queue and runs never overlap on the single thread, so poll
                // returns a job here after the isEmpty check.
                NETWORKTESTMGMT.ConnectionTestJob job = (NETWORKTESTMGMT.ConnectionTestJob) pendingJobs.poll();
                NETWORKTESTPINGServiceClient testClient = new NETWORKTESTPINGServiceClient(
                        channelFactory.createChannel(Collections.singletonList(job.getRpcTarget()),
                                RetryOptions.RetryBehavior.NEVER));
                NetworkTestWorker worker = new NetworkTestWorker(job, testClient);
                Map metricMap = new TreeMap();
                // The first call stores the counter sums; the second, after the test, turns them
                // into deltas, e.g. 120 before and 135 after gives 15.
                recordMetrics(metricMap);
                NETWORKTESTMGMT.ConnectionTestJobResult resultTmp = worker.runTest();
                recordMetrics(metricMap);
                NETWORKTESTMGMT.ConnectionTestJobResult.Builder result = resultTmp.toBuilder();
                // TreeMap iterates by name, so samples are added in name order, and each delta is
                // truncated to a long.
                for (Map.Entry entry : (Set<Map.Entry>) metricMap.entrySet()) {
                    result.addMetricSample(NETWORKTESTMGMT.ConnectionTestJobResult.MetricSample.newBuilder()
                            .setName((String) entry.getKey())
                            .setValue(((Double) entry.getValue()).longValue()).build());
                }
                RpcControl control = RpcControl.create(
                        NETWORKTESTMGMT.ReportConnectionTestJobResultResponse.getDefaultInstance());
                managementClient.reportConnectionTestJobResult(NETWORKTESTMGMT.ReportConnectionTestJobResultRequest
                        .newBuilder().setServiceUuid(serviceUuid).setResult(result).build(), control);
                // Waits for the report's response before taking the next job, so results are
                // reported in queue order.
                control.getResponse();
            }
        } catch (IOException | InterruptedException e) {
            // Restores the interrupt flag, for example after shutdown cancels the run with
            // interruption.
            Thread.currentThread().interrupt();
            Logging.logMessage(Logging.LEVEL_INFO, this,
                    "Exception occurred while running network tests: %s", e);
        } catch (Throwable t) {
            Logging.logError(Logging.LEVEL_ERROR, this,
                    "Failed network test due to: ", t);
        }
    }

    /**
     * Stores the current metric values on the first call and replaces them
     * with the difference to the current values on the second call.
     */
    private void recordMetrics(Map metricMap) {
        // A name already in the map marks the second call; the map is new for each job, so the two
        // calls pair up per test.
        for (Counter metric : (Collection<Counter>) metricSuppliers) {
            if (metricMap.containsKey(metric.getName())) {
                metricMap.put(metric.getName(), metric.getSum()
                        - (Double) metricMap.get(metric.getName()));
            } else {
                metricMap.put(metric.getName(), (double) metric.getSum());
            }
        }
    }

}
