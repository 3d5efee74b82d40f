/*
 * Drives a NetworkTestManager over seven services with a sender lambda that records, in send
 * order, each service and the job it was handed. This lets the test answer jobs by index through
 * handleReport and watch how many jobs follow each report. Job 0 is the single first job, jobs 1
 * to 5 the parallel phase and jobs 6 to 10 the batch. A report carries the test id of a job
 * already sent, so report(i, ...) needs at least i + 1 recorded jobs.
 */
package com.peldavik.registry.networktest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.peldavik.proto.NETWORKTESTMGMT;
import com.peldavik.proto.NETWORKTESTMGMT.ConnectionTestJobResult.NetworkTestResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * A network test run: one 1:1 job, then five parallel 1:1 jobs, then a batch of clients measuring
 * against one server; a failed batch job cancels the run.
 */
class NetworkTestManagerTest {

    /**
     * Parallel to jobs: entry i is the service that job i was sent to.
     */
    private final List<String> sources = new ArrayList<>();
    private final List<NETWORKTESTMGMT.ConnectionTestJob> jobs = new ArrayList<>();
    private final NetworkTestManager manager = new NetworkTestManager(
            Arrays.asList("s1", "s2", "s3", "s4", "s5", "s6", "s7"),
            (service, job) -> {
                sources.add(service);
                jobs.add(job);
            });

    /**
     * Builds a result for the job at jobIndex from its own test id, with a fixed duration of 1000
     * ms and 1000 bytes sent, so reports differ only in their outcome.
     */
    private void report(int jobIndex, NetworkTestResult result) {
        manager.handleReport(NETWORKTESTMGMT.ReportConnectionTestJobResultRequest.newBuilder()
                .setResult(NETWORKTESTMGMT.ConnectionTestJobResult.newBuilder()
                        .setTestId(jobs.get(jobIndex).getTestId())
                        .setTestResult(result)
                        .setTestDurationMillis(1000)
                        .setBytesSent(1000))
                .build());
    }

    @Test
    void eachPhaseStartsWhenAllJobsOfThePreviousOneHaveReported() {
        manager.start();
        assertEquals(1, jobs.size());
        // A job's RPC target is not the service it was sent to: a job measures against another
        // service.
        assertNotEquals("service:" + sources.get(0), jobs.get(0).getRpcTarget());

        report(0, NetworkTestResult.RESPONSE_SUCCESS);
        // One success ends the first phase and five jobs are sent at once: 1 + 5 = 6.
        assertEquals(6, jobs.size());

        for (int i = 1; i < 5; i++) {
            report(i, NetworkTestResult.RESPONSE_ERROR);
        }
        // Error results count as reports: after four of the five parallel jobs reported errors,
        // nothing new is sent, and the fifth report, a success, lets the batch start.
        assertEquals(6, jobs.size());
        report(5, NetworkTestResult.RESPONSE_SUCCESS);

        // The batch: five clients, one server, one common start time.
        assertEquals(11, jobs.size());
        for (int i = 6; i < 11; i++) {
            assertEquals(jobs.get(6).getRpcTarget(), jobs.get(i).getRpcTarget());
            assertEquals(jobs.get(6).getMeasureStartTimeGlobalMs(), jobs.get(i).getMeasureStartTimeGlobalMs());
            // No batch client targets the service it runs on.
            assertNotEquals(jobs.get(6).getRpcTarget(), "service:" + sources.get(i));
        }
        assertEquals(NETWORKTESTMGMT.GetNetworkTestResultResponse.Status.IN_PROGRESS, manager.getStatus());
        for (int i = 6; i < 11; i++) {
            report(i, NetworkTestResult.RESPONSE_SUCCESS);
        }
        assertEquals(NETWORKTESTMGMT.GetNetworkTestResultResponse.Status.DONE, manager.getStatus());
        // 11 results are 1 + 5 + 5, so the four error reports of the parallel phase are kept as
        // well.
        assertEquals(11, manager.getResults().size());
    }

    @Test
    void failedBatchJobCancelsTheRunAndLateReportsAreIgnored() {
        manager.start();
        report(0, NetworkTestResult.RESPONSE_SUCCESS);
        for (int i = 1; i < 6; i++) {
            report(i, NetworkTestResult.RESPONSE_SUCCESS);
        }
        // A timeout in the batch ends the run; the second report for the same job 6 then arrives
        // after the cancel.
        report(6, NetworkTestResult.RESPONSE_TIME_OUT);
        report(6, NetworkTestResult.RESPONSE_SUCCESS);

        // The package-level cancelled field is read directly, which works because the test shares
        // the manager's package.
        assertTrue(manager.cancelled);
        // 7 results are 1 + 5 + 1: the late success for job 6 is not added.
        assertEquals(7, manager.getResults().size());
    }
}
