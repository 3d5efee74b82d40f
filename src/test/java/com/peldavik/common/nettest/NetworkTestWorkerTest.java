package com.peldavik.common.nettest;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.peldavik.constants.GlobalConstants;
import com.peldavik.foundation.pbrpc.client.RpcControl;
import com.peldavik.proto.NETWORKTESTMGMT;
import com.peldavik.proto.NETWORKTESTPING;
import com.peldavik.proto.NETWORKTESTPINGServiceClient;
import com.peldavik.proto.RPC;

import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class NetworkTestWorkerTest {

    @AfterEach
    void resetConstants() {
        GlobalConstants.getInstance().setOverrideValues(Map.of());
    }

    /** Answers each ping at once: the first ones fast, then with a queuing delay that ends ramp-up. */
    private static final class AnsweringClient extends NETWORKTESTPINGServiceClient {
        private final int fastPings;
        private int sent;

        AnsweringClient(int fastPings) {
            super(null);
            this.fastPings = fastPings;
        }

        @Override
        public void sendTestData(NETWORKTESTPING.SendTestDataRequest request, RpcControl control,
                List data, int responseDataSize) {
            long queueNanos = sent++ < fastPings ? 1000L : TimeUnit.SECONDS.toNanos(1);
            control.onStatus(queueNanos, 1000L);
            control.handleMessageResponse(RPC.RPCHeader.newBuilder()
                    .setMessageType(RPC.MessageType.RPC_RESPONSE_SUCCESS).build(), null, null);
        }
    }

    @Test
    void rampUpKeepsTheRateWhenTheBatchIsSplit() throws Exception {
        GlobalConstants.getInstance().setOverrideValues(Map.of("networkTestWorker.testRuntime", "1"));
        NETWORKTESTMGMT.ConnectionTestJob job = NETWORKTESTMGMT.ConnectionTestJob.newBuilder()
                .setReceiveDataSize(1).build();
        // 99 fast answers grow the batch to 100 per 10 ms, which is split into 10 per 1 ms.
        NETWORKTESTMGMT.ConnectionTestJobResult result =
                new NetworkTestWorker(job, new AnsweringClient(99)).runTest();

        assertEquals(NETWORKTESTMGMT.ConnectionTestJobResult.NetworkTestResult.RESPONSE_SUCCESS,
                result.getTestResult());
        // One second at 10 pings per millisecond.
        assertEquals(10000L, result.getBytesReceived());
    }
}
