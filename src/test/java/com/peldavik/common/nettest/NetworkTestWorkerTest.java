/*
 * Drives one connection test job through ConnectionTester against a stub channel and checks the
 * result it reports. The stub Peer is both the tested peer and the registry. Each call is answered
 * synchronously on the sender's thread: pings get a status and a success header, while the report
 * request completes a future that the test waits on. Constants are overridden per test and cleared
 * again after each one.
 */
package com.peldavik.common.nettest;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.protobuf.Message;
import com.peldavik.constants.GlobalConstants;
import com.peldavik.foundation.pbrpc.client.RpcControl;
import com.peldavik.proto.NETWORKTESTMGMT;
import com.peldavik.proto.NETWORKTESTMGMTServiceClient;
import com.peldavik.proto.RPC;
import com.peldavik.rpc.ChannelFactory;
import com.peldavik.rpc.RetryOptions;
import com.peldavik.rpc.RpcChannel;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** A network test job as the registry's stream hands it to a service's ConnectionTester. */
class NetworkTestWorkerTest {

    @AfterEach
    void resetConstants() {
        // Clears the overrides so that the shortened test runtime does not carry over into later
        // tests in the same JVM.
        GlobalConstants.getInstance().setOverrideValues(Map.of());
    }

    /**
     * The tested peer and the registry: answers each ping at once, the first ones fast, then with a
     * queuing delay that ends ramp-up; takes the job's report.
     */
    private static final class Peer implements RpcChannel {
        /**
         * The number of pings answered with the short status before every later ping gets the
         * one-second value.
         */
        private final int fastPings;
        /**
         * Counts the pings answered so far; it is only touched on the thread that calls send.
         */
        private int sent;
        /**
         * Completed with the first reported result; later reports leave it unchanged, because
         * complete has no effect on a finished future.
         */
        final CompletableFuture<NETWORKTESTMGMT.ConnectionTestJobResult> reported = new CompletableFuture<>();

        Peer(int fastPings) {
            this.fastPings = fastPings;
        }

        @Override
        public void send(int interfaceId, int procId, Message request, List data, RpcControl control,
                Long shardId, int estimatedResponseSize) {
            Message response = null;
            // Calls on the management interface are the job's report; every other call is treated
            // as a ping.
            if (interfaceId == NETWORKTESTMGMTServiceClient.INTERFACE_ID) {
                reported.complete(((NETWORKTESTMGMT.ReportConnectionTestJobResultRequest) request).getResult());
                response = NETWORKTESTMGMT.ReportConnectionTestJobResultResponse.getDefaultInstance();
            } else {
                // The first fastPings pings, numbered 0 to fastPings - 1, report 1000; from then
                // on each reports one second converted to nanoseconds.
                control.onStatus(sent++ < fastPings ? 1000L : TimeUnit.SECONDS.toNanos(1), 1000L);
            }
            // Every call is answered as a success at once; pings carry a null response body, and
            // only the report carries a message.
            control.handleMessageResponse(RPC.RPCHeader.newBuilder()
                    .setMessageType(RPC.MessageType.RPC_RESPONSE_SUCCESS).build(), response, null);
        }
    }

    @Test
    void aJobIsMeasuredAtTheRateOfItsRampUpAndReported() throws Exception {
        // Limits the test to a runtime of "1", which the assertion below treats as one second of
        // measurement.
        GlobalConstants.getInstance().setOverrideValues(Map.of("networkTestWorker.testRuntime", "1"));
        // With 99 the 100th ping is the first slow one, which per the class comment ends ramp-up.
        Peer peer = new Peer(99);
        // Every channel the tester asks for, whatever its targets, is this same Peer, so both
        // pings and the report reach it.
        ConnectionTester tester = new ConnectionTester(new ChannelFactory(null, null, null, null, null) {
            @Override
            public RpcChannel createChannel(List targetNames, RetryOptions.RetryBehavior retryBehavior) {
                return peer;
            }
        }, "data-1");
        // Hands over one job as the stream would deliver it; its receive data size of 1 is what
        // makes the ping count below equal to the bytes received.
        tester.onResponse(NETWORKTESTMGMT.StreamConnectionTestJobsResponse.newBuilder()
                .addConnectionTestJob(NETWORKTESTMGMT.ConnectionTestJob.newBuilder().setReceiveDataSize(1)).build());

        // Blocks until the tester reports, for at most 30 seconds.
        NETWORKTESTMGMT.ConnectionTestJobResult result = peer.reported.get(30, TimeUnit.SECONDS);
        // Stops the tester only after the report, so the job has finished.
        tester.shutdown();
        assertEquals(NETWORKTESTMGMT.ConnectionTestJobResult.NetworkTestResult.RESPONSE_SUCCESS,
                result.getTestResult());
        // 99 fast answers grow the batch to 100 per 10 ms, split into 10 per 1 ms: one second at 10
        // pings per millisecond.
        assertEquals(10000L, result.getBytesReceived());
    }
}
