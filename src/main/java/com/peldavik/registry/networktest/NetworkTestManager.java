/*
 * Runs connection tests between services: each job picks source and target services, is stored in
 * pendingJobs under a fresh UUID test id, and is then sent through the sender. Reports come back
 * through handleReport, which drops the job from pendingJobs, keeps the raw result and passes it
 * to the job's onResult. onResult adds a summary line and may run the job's onDone callback. The
 * manager, the jobs and their callbacks share summaries, results and the cancelled flag, and
 * getStatus reads pendingJobs, so it reports DONE once no sent job is waiting for a report.
 */
package com.peldavik.registry.networktest;

import com.peldavik.proto.NETWORKTESTMGMT;
import com.google.common.collect.Multimap;
import com.google.common.collect.MultimapBuilder;
import com.google.protobuf.TextFormat;
import com.peldavik.constants.IntegerConstant;
import com.peldavik.foundation.Clock;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.proto.NETWORKTESTMGMT.ConnectionTestJob;
import com.peldavik.proto.NETWORKTESTMGMT.GetNetworkTestResultResponse.Status;
import com.peldavik.proto.NETWORKTESTMGMT.ReportConnectionTestJobResultRequest;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;

public class NetworkTestManager {
    /**
     * Default of 8 * 1024 * 1024 = 8,388,608 bytes, read again each time a job is built.
     */
    private static final IntegerConstant maxDataSize = new IntegerConstant("networkTest.maxDataSize", 8 * 1024 * 1024);
    /**
     * Upper bound on client jobs per batch; fewer are sent when the service list runs out.
     */
    private static final int batchSize = 5;
    private static final int parallelTestBatches = 5;
    /**
     * All jobs in one batch share a measurement start time this many minutes after they are built.
     */
    private static final int batchStartDelayMinutes = 1;

    private final ArrayList services;
    private final BucketRequest sender;
    private final Map pendingJobs;
    /**
     * Filled by NetworkTestJob.onResult with one formatted line per accepted report.
     */
    final List summaries;
    private final List results;
    /**
     * Set by cancel() or by a job whose result is not accepted; once set, jobs no longer run their
     * onDone callbacks.
     */
    volatile boolean cancelled;

    public NetworkTestManager(Collection services, BucketRequest sender) {
        this.services = new ArrayList(services);
        this.sender = sender;
        this.pendingJobs = new HashMap();
        this.results = new ArrayList();
        this.summaries = new ArrayList();
    }

    public void start() {
        launchTest();
    }

    public void launchTest() {
        sendJob(new LaunchTestRunnable(this));
    }
    final void launchParallelTests() {
        ArrayList clients = new ArrayList(services);
        // The jobs share one CountdownRunnable with a count of parallelTestBatches, so the batch
        // starts once every job has reported.
        Runnable allReported = new CountdownRunnable(parallelTestBatches, new LaunchParallelTestRunnable(this));
        for(int i = 0; i < parallelTestBatches; i++) {
            sendJob(allReported);
        }
    }

    final void launchBatch() {
        sendJobs(batchSize, new LaunchBatchRunnable(this));
    }

    final void logSummary() {
        Logging.logMessage(Logging.LEVEL_INFO, this, "%s\n%s", summaries, results);
    }

    public void cancel() {
        cancelled = true;
    }

    public NETWORKTESTMGMT.GetNetworkTestResultResponse.Status getStatus() {
        // Before any job has been sent, the map is also empty, so DONE is reported then too.
        return (pendingJobs.isEmpty()) ? NETWORKTESTMGMT.GetNetworkTestResultResponse.Status.DONE : NETWORKTESTMGMT.GetNetworkTestResultResponse.Status.IN_PROGRESS;
    }

    /**
     * The job is registered before it is sent, so a report that arrives during the send call still
     * finds it.
     */
    private void sendJob(Runnable onDone) {
        String sourceService = pickRandomService();
        String targetService = pickOtherService(sourceService);
        NETWORKTESTMGMT.ConnectionTestJob job = NETWORKTESTMGMT.ConnectionTestJob.newBuilder()
                .setTestId(UUID.randomUUID().toString())
                .setRpcTarget("service:"+targetService)
                .setSendDataSize(maxDataSize.get())
                .build();
        Logging.logMessage(Logging.LEVEL_INFO, this, "Starting network test job at %s: %s",
                sourceService, TextFormat.shortDebugString(job));
        pendingJobs.put(job.getTestId(), new OneToOneTestJob(this, job, onDone));
        sender.send(sourceService, job);
    }

    /**
     * The server is removed from the copy first, so it is never also a client, and clients are
     * drawn without replacement. Example: 4 services with clientCount 5 give one server and 3
     * clients, and the countdown starts at 3.
     */
    private void sendJobs(int clientCount, final Runnable onDone) {
        final ArrayList clients = new ArrayList(services);
        String serverService = removeRandomService(clients);
        long startTimeGlobal = Clock.currentTimeMillis() + TimeUnit.MINUTES.toMillis(batchStartDelayMinutes);
        // Uses the same bound as the loop, so the countdown reaches zero when the last job of the
        // batch reports.
        final Runnable allReported = new CountdownRunnable(Math.min(clientCount, clients.size()), onDone);
        for (int i = 0; i < clientCount && !clients.isEmpty(); i++) {
            String clientService = removeRandomService(clients);
            final NETWORKTESTMGMT.ConnectionTestJob job = NETWORKTESTMGMT.ConnectionTestJob.newBuilder()
                    .setTestId(UUID.randomUUID().toString())
                    .setRpcTarget("service:"+serverService)
                    .setMeasureStartTimeGlobalMs(startTimeGlobal)
                    .setSendDataSize(maxDataSize.get())
                    .build();
            // Every job in the batch shares one CountdownRunnable, so onDone runs once per batch,
            // after every job has reported.
            pendingJobs.put(job.getTestId(), new OneToManyTestJob(this, job, allReported));
            sender.send(clientService, job);
        }
    }

    private String pickRandomService() {
        // Draws uniformly; an empty list makes nextInt(0) throw IllegalArgumentException.
        return (String) services.get(ThreadLocalRandom.current().nextInt(services.size()));
    }

    /**
     * Keeps drawing until the pick differs from otherService, so the list must hold at least one
     * other service.
     */
    private String pickOtherService(String otherService) {
        String s = pickRandomService();
        while (s.equals(otherService)) {
            s = pickRandomService();
        }
        return s;
    }

    private String removeRandomService(ArrayList from) {
        return (String) from.remove(ThreadLocalRandom.current().nextInt(from.size()));
    }

    public void handleReport(NETWORKTESTMGMT.ReportConnectionTestJobResultRequest request) {
        // Removing by test id means each job handles at most one report; repeated or unknown ids
        // are logged and dropped.
        NetworkTestJob testJob = (NetworkTestJob) pendingJobs.remove(request.getResult().getTestId());
        if (testJob == null) {
            Logging.logMessage(Logging.LEVEL_INFO, this,
                    "Received obsolete network test job report: %s", TextFormat.shortDebugString(request));
            return;
        }
        // The result is stored before onResult runs, so getResults includes it even if the job
        // cancels the run.
        results.add(request.getResult());
        testJob.onResult(request.getResult());
    }

    public Multimap newMultimapIndex() {
        // Keys are kept sorted in natural order, and each key's values sit in a list in insertion
        // order.
        return MultimapBuilder.treeKeys().arrayListValues().build();
    }

    public Multimap newMultimapIndex2() {
        return MultimapBuilder.treeKeys().arrayListValues().build();
    }

    public Collection getResults() {
        // Returns the internal list itself, so callers see later results as they arrive.
        return results;
    }
}
