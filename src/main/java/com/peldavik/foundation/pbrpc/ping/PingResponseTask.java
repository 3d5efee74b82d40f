package com.peldavik.foundation.pbrpc.ping;

import com.peldavik.proto.SERVICEPING;
import com.peldavik.proto.SERVICEPING.ServicePingRequest;
import com.peldavik.proto.SERVICEPING.ServicePingResponse;

import java.net.InetSocketAddress;

class PingResponseTask implements MonitorTask {

    final InetSocketAddress address;

    final SERVICEPING.ServicePingRequest request;

    final PingAvailabilityMonitor monitor;

    PingResponseTask(PingAvailabilityMonitor monitor, InetSocketAddress address,
                     SERVICEPING.ServicePingRequest request) {
        this.monitor = monitor;
        this.address = address;
        this.request = request;
    }

    @Override
    public void execute() {
        // reflect the local timestamp to the sender to calc duration
        // also include the token to match responses which have otherwise the same <host,port>
        // pairing
        // add that the respond packet might be received by another port
        // It is required to send the pong to the registered client socket
        // of the ping packet!
        // Otherwise we will respond to the UDP receiver socket of the local server
        monitor.client.send(
                PingAvailabilityMonitor.PING_RESPONSE_HEADER,
                SERVICEPING.ServicePingResponse.newBuilder().setRemoteTimestampMs(request.getLocalTimestampMs()).setServiceStartTimestampMs(
                        monitor.serviceStartMs).setTokenBytes(request.getTokenBytes()).build(),
                                                           responseAddress());
        // Counts pings answered by this side, once for each pong sent.
        PingAvailabilityMonitor.PING_RECEIVED.increment();
    }

    InetSocketAddress responseAddress() {
        // A respond port of 0 means reply to the packet's source port.
        return (request.getRespondToPort() == 0) ? address :
                new InetSocketAddress(address.getAddress(), request.getRespondToPort());
    }
}
