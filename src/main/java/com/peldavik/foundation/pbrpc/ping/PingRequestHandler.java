/*
 * Parses ping messages arriving over UDP and turns each into a task for the monitor's queue. A
 * request becomes a PingResponseTask, a successful response becomes a call to handlePingResponse
 * with the sender, and any other message type is ignored. A body that fails to parse is logged as
 * a warning and dropped, and a task the queue refuses is dropped and counted in OVERFLOW_DROP.
 */
package com.peldavik.foundation.pbrpc.ping;

import com.google.protobuf.InvalidProtocolBufferException;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.proto.RPC;
import com.peldavik.proto.SERVICEPING;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;

/**
 * Takes pings and their answers (both come as interface 10001, procedure 1) and queues them for
 * the monitor thread, so the UDP receiver never waits on it.
 */
class PingRequestHandler implements RequestHandler {

    private final PingAvailabilityMonitor monitor;

    PingRequestHandler(PingAvailabilityMonitor monitor) {
        this.monitor = monitor;
    }

    @Override
    public void handle(RPC.RPCHeader header, ByteBuffer message, final InetSocketAddress sender) {
        MonitorTask task;
        try {
            if (header.getMessageType() == RPC.MessageType.RPC_REQUEST) {
                // Parsing happens here, before queuing, so the task holds only the parsed message
                // and not the buffer it came from.
                task = new PingResponseTask(monitor, sender,
                        PingAvailabilityMonitor.REQUEST_PARSER.parseFrom(message));
            } else if (header.getMessageType() == RPC.MessageType.RPC_RESPONSE_SUCCESS) {
                final SERVICEPING.ServicePingResponse response =
                        PingAvailabilityMonitor.RESPONSE_PARSER.parseFrom(message);
                task = () -> monitor.handlePingResponse(sender, response);
            } else {
                // Error responses and any other message types are dropped without logging.
                return;
            }
        } catch (InvalidProtocolBufferException e) {
            Logging.logMessage(Logging.LEVEL_WARN, this, "Dropping corrupt ping from %s: %s", sender, e);
            return;
        }
        // A refused offer means the ping or its answer is lost; the handler does not wait for
        // space.
        if (!monitor.queue.offer(task)) {
            PingAvailabilityMonitor.OVERFLOW_DROP.increment();
        }
    }
}
