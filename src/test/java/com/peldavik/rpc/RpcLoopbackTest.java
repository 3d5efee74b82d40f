/*
 * Wires a full RPC round trip on the loopback interface. A PingService is registered with a
 * dispatcher RpcServer, a transport RpcServer on a free port hands requests to that dispatcher,
 * and an RpcClient reaches it through a DirectRpcChannel. The test sends one good and one failing
 * doPingWithShard request and checks that the answer arrives and that the ENOENT errno reaches the
 * caller as a PosixErrorException. Teardown stops client, transport and dispatcher in the reverse
 * of their start order and clears the CPU-pinning override set at the start.
 */
package com.peldavik.rpc;

import com.peldavik.metadata.TestMetadataCluster;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.peldavik.constants.GlobalConstants;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.PosixErrorException;
import com.peldavik.foundation.ThreadHook;
import com.peldavik.foundation.buffer.ReusableBuffer;
import com.peldavik.foundation.pbrpc.client.AvailabilityListener;
import com.peldavik.foundation.pbrpc.client.AvailabilityMonitor;
import com.peldavik.foundation.pbrpc.client.RpcClient;
import com.peldavik.foundation.pbrpc.client.RpcControl;
import com.peldavik.foundation.pbrpc.server.RequestHistory;
import com.peldavik.proto.Ping;
import com.peldavik.proto.PingServiceClient;
import com.peldavik.proto.PingServiceSkeleton;
import com.peldavik.proto.RPC;
import com.peldavik.rpc.admission.AdmissionControl;
import com.peldavik.rpc.server.RpcServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.junit.jupiter.api.Test;

/** An RPC server on a loopback port, called through the service's client. */
class RpcLoopbackTest {

    /** Answers doPingWithShard; send_error makes it fail with ENOENT. */
    static class PingService extends PingServiceSkeleton {
        /**
         * Handlers add to it on server threads and the test thread reads it afterwards, so a
         * concurrent queue is used.
         */
        final ConcurrentLinkedQueue<String> received = new ConcurrentLinkedQueue<>();

        @Override
        public void doPingWithShard(Ping.PingRequest request, RpcContext ctx) {
            received.add(request.getText());
            if (request.getSendError()) {
                // The ErrorResponseException travels wrapped in a RuntimeException; the assertions
                // on the client side show its POSIX errno still arrives as the call's error.
                throw new RuntimeException(new ErrorResponseException(RPC.POSIXErrno.POSIX_ERROR_ENOENT,
                        "no %s here", request.getText()));
            }
            // Only the success path sends a response; the error path leaves the reply to the
            // thrown exception.
            ctx.sendResponse(Ping.PingResponse.getDefaultInstance(), null);
        }

        @Override
        public void doPing(Ping.PingRequest request, ReusableBuffer data, RpcContext ctx) {
            // This and the two methods below throw, because the test calls only doPingWithShard.
            throw new UnsupportedOperationException();
        }

        @Override
        public void doPingWithData(Ping.PingRequest request, ReusableBuffer data, RpcContext ctx) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void emptyPing(Ping.Ping_emptyRequest request, RpcContext ctx) {
            throw new UnsupportedOperationException();
        }
    }

    /** Every service counts as available. */
    static class AlwaysAvailable implements AvailabilityMonitor {
        /**
         * startMonitoring accepts every address, listeners are dropped and the status map is
         * empty, so the client is never told a server is unavailable.
         */
        @Override
        public boolean startMonitoring(InetSocketAddress address) {
            return true;
        }

        @Override
        public void stopMonitoring(InetSocketAddress address) {
        }

        @Override
        public void addListener(AvailabilityListener l) {
        }

        @Override
        public Map getServiceStatus() {
            return Collections.emptyMap();
        }
    }

    @Test
    void answerAndErrnoReachTheCaller() throws Exception {
        // socket workers on all CPUs, whatever the NIC reports as its local CPUs
        GlobalConstants.getInstance().setOverrideValues(Collections.singletonMap("cpuPinning.enable", "false"));
        InetAddress loopback = InetAddress.getLoopbackAddress();
        int port = TestMetadataCluster.freePort();
        PingService service = new PingService();
        RpcServer dispatcher = new RpcServer("LoopSrv", null, 2);
        // Registered before start(), the same order the dispatcher's assertions require in the
        // other loopback test.
        dispatcher.registerInterface(service);
        dispatcher.start();
        // Fully qualified because both classes are named RpcServer; this one is the socket
        // transport, bound only to the loopback address on port.
        com.peldavik.foundation.pbrpc.server.RpcServer server = new com.peldavik.foundation.pbrpc.server.RpcServer(
                port, new InetAddress[] {loopback}, dispatcher, null, new AdmissionControl(null),
                new RequestHistory(), "loop");
        server.start();
        server.pause();
        RpcClient client = new RpcClient(null, 10_000, 10_000, 60_000, 64, "loopClient",
                ThreadHook.DEFAULT, new AlwaysAvailable());
        client.start();
        // Waiting here keeps the first call from racing the client's own startup.
        client.waitForStartup();
        try {
            PingServiceClient ping = new PingServiceClient(
                    new DirectRpcChannel(client, new InetSocketAddress(loopback, port)));

            RpcControl answer = RpcControl.create(Ping.PingResponse.getDefaultInstance());
            ping.doPingWithShard(Ping.PingRequest.newBuilder().setText("hello").build(), answer);
            // getResponse blocks up to the 10_000 timeout; only the presence of a response is
            // checked.
            assertNotNull((Ping.PingResponse) answer.getResponse(10_000));

            RpcControl failing = RpcControl.create(Ping.PingResponse.getDefaultInstance());
            ping.doPingWithShard(Ping.PingRequest.newBuilder().setText("ghost").setSendError(true).build(),
                    failing);
            // The server's errno comes back from getResponse as a PosixErrorException rather than
            // as a response.
            PosixErrorException error = assertThrows(PosixErrorException.class, () -> failing.getResponse(10_000));
            assertEquals(RPC.POSIXErrno.POSIX_ERROR_ENOENT, error.getPosixError());
            // The order holds because the second call is sent only after the first response was
            // awaited.
            assertEquals("[hello, ghost]", service.received.toString());
        } finally {
            client.shutdown();
            server.shutdown();
            dispatcher.shutdown();
            // Returns the pinning override to an empty map even when an assertion failed, so later
            // tests run with default constants.
            GlobalConstants.getInstance().setOverrideValues(Collections.emptyMap());
        }
    }
}
