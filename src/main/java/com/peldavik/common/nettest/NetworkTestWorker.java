/*
 * Measures one network link by sending ping RPCs through the client and timing the replies. RPC
 * completions reach handleResponse, which queues them, while runTest polls that queue on its own
 * thread and blocks until the test ends. A ramp-up phase raises the batch size until queuing delay
 * hits a target, an error occurs or the queue is full. An optional wait for a global start time
 * follows. The steady phase then sends a batch each interval for TEST_RUNTIME, capping pings in
 * flight and recording network latency in a LatencyHistogram. runTest returns a
 * ConnectionTestJobResult and frees the send buffer when it finishes.
 */
package com.peldavik.common.nettest;

import static com.peldavik.proto.NETWORKTESTMGMT.ConnectionTestJobResult.NetworkTestResult.RESPONSE_ERROR;
import static com.peldavik.proto.NETWORKTESTMGMT.ConnectionTestJobResult.NetworkTestResult.RESPONSE_SUCCESS;
import static com.peldavik.proto.NETWORKTESTMGMT.ConnectionTestJobResult.NetworkTestResult.RESPONSE_TIME_OUT;

import com.google.protobuf.TextFormat;
import com.peldavik.constants.TimeConstant;
import com.peldavik.foundation.Clock;
import com.peldavik.foundation.PBRPCException;
import com.peldavik.foundation.buffer.BufferPool;
import com.peldavik.foundation.buffer.ReusableBuffer;
import com.peldavik.foundation.concurrent.ContextScope;
import com.peldavik.foundation.concurrent.ExecutionContext;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.foundation.pbrpc.client.ResponseCallback;
import com.peldavik.foundation.pbrpc.client.RpcControl;
import com.peldavik.foundation.pbrpc.client.RpcResponse;
import com.peldavik.proto.NETWORKTESTMGMT;
import com.peldavik.proto.NETWORKTESTPING;
import com.peldavik.proto.NETWORKTESTPINGServiceClient;
import com.peldavik.proto.RPC;
import com.peldavik.util.UnitFormatter;


import java.util.Collections;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;

/**
 * Worker for network links assessment and testing.
 */
class NetworkTestWorker implements ResponseCallback {
    /**
     * Bucket boundaries in microseconds with upper bound
     * exclusive. That is, a latency of 5 microseconds falls into the
     * bucket 5-9 microseconds.
     */
    public static final long[] HISTOGRAM_BOUNDS_MICROS =
            new long[] { 0, 1, 5, 10, 20, 30, 40, 50, 80, 100, 200, 300, 400, 500, 600,
                    700, 800, 900, 1000, 2000, 3000, 4000, 5000, 10000, 20000,
                    30000, 40000, 50000, 60000, 70000, 80000, 90000, 100000, 200000, 300000, 500000,
                    1000000,
            };

    /** How long to wait for a response of a ping. */
    private static final TimeConstant PING_TIMEOUT =
            new TimeConstant("networkTestWorker.pingTimeoutDuration", 5, TimeUnit.SECONDS);

    /**
     * How long queuing delay is allowed to be in network tests with
     * zero size data.
     */
    private static final TimeConstant TARGET_QUEUING_DELAY =
            new TimeConstant("networkTestWorker.targetQueuingDelay", 200, TimeUnit.MILLISECONDS);

    /** How long we'll do the steady state part of the test. */
    private static final TimeConstant TEST_RUNTIME =
            new TimeConstant("networkTestWorker.testRuntime", 30, TimeUnit.SECONDS);

    /* package */ NetworkTestWorker(NETWORKTESTMGMT.ConnectionTestJob testJob,
                       NETWORKTESTPINGServiceClient client) {
        this.job = testJob;
        this.client = client;
        responses =
                new ConcurrentLinkedQueue<>();
        // The request carries only the receive size. It is built once and reused for every ping.
        request = NETWORKTESTPING.SendTestDataRequest.newBuilder()
                .setReceiveDataSize(testJob.getReceiveDataSize()).build();
        // With a send size of zero, pings carry no payload. Otherwise one pooled buffer is
        // allocated here, and each ping gets a view of it.
        if (testJob.getSendDataSize() > 0) {
            sendBuffer = BufferPool.allocate(testJob.getSendDataSize());
        } else {
            sendBuffer = null;
        }
    }

    /**
     * Runs the entire test and blocks for that.
     */
    @SuppressWarnings("GuardedBy")
    /* package */ NETWORKTESTMGMT.ConnectionTestJobResult runTest() throws InterruptedException {
        // Buckets use HISTOGRAM_BOUNDS_MICROS. A null status means the test has not failed so far.
        LatencyHistogram histogram =
                new LatencyHistogram(HISTOGRAM_BOUNDS_MICROS);
        // Status is non-null once the test has failed.
        NETWORKTESTMGMT.ConnectionTestJobResult.NetworkTestResult
                status = null;

        // *** RAMP-UP PHASE ***
        // Use RPC latency to assess connection latency (zero data size) and throughput.
        long SEND_BATCH_SIZE = 1;
        // Ramp-up starts at one ping every 10 ms. Both values carry into the steady phase, where
        // they set the batch size and the length of each round.
        long SEND_BATCH_INTERVAL_MS = 10L;
        boolean rampUpDone = false;
        long inFlightRequestCount = 0;
        Logging.logMessage(Logging.LEVEL_INFO, this, "Running network test job %s, checking link",
                TextFormat.shortDebugString(job));

        long rampUpStart = System.currentTimeMillis();
        // The loop goes on after rampUpDone until every ramp-up ping has been answered. That way
        // no ramp-up reply is left in the queue to be measured as a steady-phase sample.
        while (!rampUpDone || inFlightRequestCount > 0) {
            // Send batches until target latency is met.
            if (!rampUpDone) {
                sendPings(SEND_BATCH_SIZE);
                inFlightRequestCount += SEND_BATCH_SIZE;
            }

            // Process all responses.
            RpcControl response;
            while ((response = responses.poll()) != null) {
                RpcResponse resp = null;
                try {
                    // The count drops before awaitResponse, so a ping whose reply throws still
                    // counts as answered.
                    inFlightRequestCount--;
                    resp = awaitResponse(response);
                    // A network time of zero or below means no latency measurement exists, and the
                    // test fails.
                    if (response.getNetworkNanos() <= 0) {
                        // We always do an RPC latency assessment, get a measure.
                        Logging.logMessage(Logging.LEVEL_WARN, this,
                                "No RPC latency available (%d), failing test",
                                response.getNetworkNanos());
                        status = RESPONSE_ERROR;
                        rampUpDone = true;
                        break;
                    } else if (response.getNetworkNanos() > PING_TIMEOUT.getInNanos()) {
                        // A network time over PING_TIMEOUT (5 s) ends ramp-up and marks the test
                        // as timed out.
                        status = RESPONSE_TIME_OUT;
                        rampUpDone = true;
                        break;
                    } else if (response.getQueueNanos() <= 0) {
                        // No queuing delay reported, taken as a sign of RDMA.
                        Logging.logMessage(Logging.LEVEL_INFO, this,
                                "Looks like we run on RDMA, skipping link speed assessment (%d)",
                                response.getQueueNanos());
                        // The switch to 10 pings per 1 ms happens at once, without the gradual
                        // growth below.
                        rampUpDone = true;
                        // From now on send larger batches more often.
                        SEND_BATCH_SIZE = 10;
                        SEND_BATCH_INTERVAL_MS = 1L;
                        break;
                    } else if (response.getQueueNanos() < TARGET_QUEUING_DELAY.getInNanos()) {
                        // Grows the batch by one per fast response; at 100 it becomes 10 per a
                        // tenth of the interval, keeping the rate, while the interval allows.
                        // Example: 100 per 10 ms, then 10 per 1 ms.
                        SEND_BATCH_SIZE++;
                        // Once the interval is 1 ms, this condition is false. From then on the
                        // batch grows by one per fast reply with no further split, e.g. 10, 11, 12
                        // per 1 ms.
                        if (SEND_BATCH_SIZE == 100L && SEND_BATCH_INTERVAL_MS >= 10L) {
                            SEND_BATCH_SIZE = SEND_BATCH_SIZE / 10;
                            SEND_BATCH_INTERVAL_MS = SEND_BATCH_INTERVAL_MS / 10L;
                        }
                    } else {
                        // Queuing delay has reached the 200 ms target, so the current batch size
                        // and interval are kept for the steady phase.
                        rampUpDone = true;
                    }
                } catch (PBRPCException e) {
                    // A full server queue ends ramp-up but does not fail the test.
                    if (e.getErrorType() == RPC.ErrorType.QUEUE_FULL) {
                        rampUpDone = true;
                        break;
                    } else {
                        status = RESPONSE_ERROR;
                        rampUpDone = true;
                        Logging.logMessage(Logging.LEVEL_WARN, this,
                                "Error during link assessment: %s", e);
                        break;
                    }
                } finally {
                    // Reply buffers come from BufferPool and go back here on every path, including
                    // the breaks above.
                    if (resp != null) {
                        BufferPool.free(resp.getResponseBuffer());
                    }
                }
            }
            // The sleep also runs after ramp-up is done, while the loop waits for the remaining
            // in-flight pings.
            Thread.sleep(SEND_BATCH_INTERVAL_MS);
        }
        Logging.logMessage(Logging.LEVEL_INFO, this,
                "Settling with %d requests per %d millis (%s/s) after %d millis, continuing with test",
                SEND_BATCH_SIZE, SEND_BATCH_INTERVAL_MS,
                UnitFormatter.formatDecimalBytes(
                        // * 1000 for milliseconds -> seconds, * 8 for bits
                        SEND_BATCH_SIZE / SEND_BATCH_INTERVAL_MS * 1000 * 8 * 1000000L
                ),
                System.currentTimeMillis() - rampUpStart);


        // *** STEADY STATE MEASUREMENT  ***
        // Wait until test start time.
        if (job.getTestStartTimeGlobalMs() != 0) {
            // A start time at or before now fails the test. The wait below then computes a delay
            // of zero or less and skips the sleep, and a non-null status keeps the steady loop
            // from running.
            if (job.getTestStartTimeGlobalMs() <= Clock.currentTimeMillis()) {
                status = RESPONSE_ERROR;
                Logging.logMessage(Logging.LEVEL_WARN, this,
                        "Start time of network test has passed, failing");
            }
            long startTimeInMillis =
                    job.getTestStartTimeGlobalMs() - Clock.currentTimeMillis();
            Logging.logMessage(Logging.LEVEL_WARN, this,
                    "Network test to start in %s",
                    UnitFormatter.formatShortDuration(startTimeInMillis));
            if (startTimeInMillis > 0) {
                Thread.sleep(startTimeInMillis);
            }
            // Now the load generation loop is at the same FASE for all
            // machines and we measure a steady state of the test only.
        }

        // Counters for the steady phase only. Ramp-up traffic is not part of the reported bytes.
        long testInFlightCount = 0;
        long bytesSent = 0;
        long bytesReceived = 0;
        // This is the number of rounds, not milliseconds. For example, 30000 ms / 10 ms gives 3000
        // rounds, and at 1 ms it gives 30000. Each round also spends time processing replies,
        // which testDuration measures separately.
        long intervalsToRun =
                TEST_RUNTIME.getInMs() / SEND_BATCH_INTERVAL_MS;
        long testExecutionStartTime = System.nanoTime();
        // A batch is sent only while the count is below 50, so a whole batch can overshoot the
        // cap. For example, 49 in flight plus a batch of 10 gives 59.
        final long MAX_IN_FLIGHT_REQUESTS = 50L;

        while (status == null) {// Status != null -> abort ASAP
            // The loop ends normally only when all rounds are used and every ping sent has been
            // answered.
            if (intervalsToRun <= 0 && testInFlightCount <= 0) {
                // We've run long enough for this test.
                break;
            }

            // Send another batch while below the in-flight limit.
            if (intervalsToRun > 0 && testInFlightCount < MAX_IN_FLIGHT_REQUESTS) {
                sendPings(SEND_BATCH_SIZE);
                // Bytes are counted per ping at send time, before any reply. Rejected pings are
                // subtracted again in the QUEUE_FULL branch below.
                bytesSent += SEND_BATCH_SIZE *
                        job.getSendDataSize();
                bytesReceived += SEND_BATCH_SIZE *
                        job.getReceiveDataSize();
                testInFlightCount += SEND_BATCH_SIZE;
            }

            // Process all responses.
            RpcControl response;
            while ((response = responses.poll()) != null) {
                // The count drops before awaiting, so failed pings also free their in-flight slot.
                --testInFlightCount;
                RpcResponse resp = null;
                try {
                    resp = awaitResponse(response);
                    if (response.getNetworkNanos() > PING_TIMEOUT.getInNanos()) {
                        status = RESPONSE_TIME_OUT;
                        break;
                    }
                    // Nanoseconds become microseconds by integer division, e.g. 1,499 ns is
                    // recorded as 1 µs.
                    histogram.record(response.getNetworkNanos() / 1000L);
                } catch (PBRPCException e) {
                    if (e.getErrorType() == RPC.ErrorType.QUEUE_FULL) {
                        // A ping rejected for a full queue is removed from the byte totals, and
                        // the test goes on.
                        bytesSent -= job.getSendDataSize();
                        bytesReceived -= job.getReceiveDataSize();
                    } else {
                        status = RESPONSE_ERROR;
                        Logging.logMessage(Logging.LEVEL_WARN, this,
                                "Error during main network test: %s", e);
                        break;
                    }
                } finally {
                    if (resp != null) {
                        BufferPool.free(resp.getResponseBuffer());
                    }
                }
            }
            // A round is used up even when the cap blocked sending, so time spent waiting for
            // replies counts against TEST_RUNTIME.
            --intervalsToRun;
            Thread.sleep(SEND_BATCH_INTERVAL_MS);
        }
        // Elapsed milliseconds of the steady phase only. Ramp-up and the start-time wait are not
        // included.
        long testDuration =
                (System.nanoTime() - testExecutionStartTime) / 1000000L;
        assert responses.isEmpty() : testInFlightCount;
        // A null status here means no failure was recorded, so the result is RESPONSE_SUCCESS.
        NETWORKTESTMGMT.ConnectionTestJobResult result =
                NETWORKTESTMGMT.ConnectionTestJobResult.newBuilder()
                        .setTestId(job.getTestId())
                        .setBytesSent(bytesSent)
                        .setBytesReceived(bytesReceived)
                        .setTestDurationMillis(testDuration)
                        .addAllHistogramBucket(histogram.buildHistogram())
                        .setMaxLatencyMicros(histogram.getMaxLatencyMicros())
                        .setTestResult(status == null ? RESPONSE_SUCCESS : status)
                        .build();

        Logging.logMessage(Logging.LEVEL_INFO, this,
                "Finished network test job (ramp-up %s) in %d ms", rampUpDone, testDuration);
        // Frees the single pooled send buffer that every ping used through a view buffer.
        if (sendBuffer != null) BufferPool.free(sendBuffer);
        return result;
    }

    private void sendPings(long sendBatchSize) {
        // Each batch is sent inside an execution context of priority 3. Try-with-resources closes
        // the scope after the last ping of the batch.
        try (ContextScope contextScope =
                ExecutionContext.enterWithPriority(3)) {
            for (int i = 0; i < sendBatchSize; i++) {
                // Each ping gets its own RpcControl with the default response prototype. Because
                // this worker is its listener, the completed ping reaches handleResponse.
                RpcControl listener =
                        new RpcControl(
                                NETWORKTESTPING.SendTestDataResponse
                                        .getDefaultInstance());
                listener.setListener(this);
                if (sendBuffer != null) {
                    // Each ping gets a fresh view of the shared send buffer, so the payload is not
                    // allocated per ping.
                    client.sendTestData(request, listener,
                            Collections.singletonList(sendBuffer.createViewBuffer()),
                            job.getReceiveDataSize());
                } else {
                    client.sendTestData(request, listener, null,
                                    job.getReceiveDataSize());
                }
            }
        }
    }

    @Override
    public void handleResponse(RpcControl listener) {
        // The concurrent queue lets RPC completions be added while runTest polls on its own
        // thread.
        responses.add(listener);
    }

    private final NETWORKTESTMGMT.ConnectionTestJob job;
    private final ConcurrentLinkedQueue<RpcControl> responses;
    private final NETWORKTESTPINGServiceClient client;
    private final NETWORKTESTPING.SendTestDataRequest request;
    private final ReusableBuffer sendBuffer;

    /** The ping's response; RpcControl raises the PBRPCException of a failed ping (undeclared there). */
    private static RpcResponse awaitResponse(RpcControl control) throws PBRPCException {
        return control.getResponseObject();
    }
}
