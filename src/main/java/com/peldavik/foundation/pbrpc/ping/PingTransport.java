package com.peldavik.foundation.pbrpc.ping;

import com.google.protobuf.Message;
import com.peldavik.proto.RPC;

import java.io.IOException;
import java.net.InetSocketAddress;

/**
 * Sends single-packet RPC messages (header and message, no data) over UDP, as the availability
 * pings and other fire-and-forget messages do.
 */
public interface PingTransport {

    /** Sends without waiting for an answer; a failed send throws, the message is not retried. */
    void send(RPC.RPCHeader header, Message message, InetSocketAddress target) throws IOException;

    /** The local UDP port, which answers are sent to. */
    int getLocalPort();
}
