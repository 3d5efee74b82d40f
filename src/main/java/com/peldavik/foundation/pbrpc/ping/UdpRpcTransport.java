/*
 * Turns a UdpServer into an RPC endpoint for single-packet messages: it registers itself as the
 * server's packet handler on construction and passes each well-formed incoming packet to a
 * RequestDispatcher, which is set afterwards. Until setDispatcher is called, incoming packets are
 * dropped without a log. Outgoing messages are serialized without data or checksum and sent to the
 * server; the pooled buffers are freed after the send.
 */
package com.peldavik.foundation.pbrpc.ping;

import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;
import com.peldavik.foundation.buffer.BufferPool;
import com.peldavik.foundation.buffer.ReusableBuffer;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.foundation.pbrpc.message.RpcHeader;
import com.peldavik.foundation.pbrpc.message.RpcMessage;
import com.peldavik.proto.RPC;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;

/**
 * RPC messages over a {@link UdpServer}: each packet is one message in the RPC wire format without
 * checksums (record marker, header, message; UDP has its own checksum).
 */
public class UdpRpcTransport implements RpcTransport, PacketHandler {

    private final UdpServer server;
    /**
     * Volatile because it is set after construction, possibly while the server thread is already
     * delivering packets.
     */
    private volatile RequestDispatcher dispatcher;

    public UdpRpcTransport(UdpServer server) {
        this.server = server;
        server.setHandler(this);
    }

    void setDispatcher(RequestDispatcher dispatcher) {
        this.dispatcher = dispatcher;
    }

    @Override
    public void send(RPC.RPCHeader header, Message message, InetSocketAddress target) {
        ReusableBuffer[] buffers = new RpcMessage(header, message, null).serializeWithoutChecksum();
        try {
            // Only the first serialized buffer is handed to the server.
            server.send(buffers[0].getBuffer(), target);
        } finally {
            // Runs in finally so the pooled buffers go back even when the send throws.
            for (ReusableBuffer buffer : buffers) {
                BufferPool.free(buffer);
            }
        }
    }

    @Override
    public int getLocalPort() {
        return server.getPort();
    }

    @Override
    public void handlePacket(ByteBuffer packet, InetSocketAddress sender) {
        // Read once into a local so the null check and the dispatch use the same value.
        RequestDispatcher dispatcher = this.dispatcher;
        if (dispatcher == null || packet.remaining() < RpcHeader.HEADER_SIZE) {
            return;
        }
        RpcHeader marker = new RpcHeader(packet);
        // The sum is taken as a long so that large lengths cannot overflow: a header length of
        // 2147483647 and a message length of 1 would wrap to a negative int and pass the check.
        if (marker.getHeaderLength() <= 0 || marker.getMessageLength() < 0
                || (long) marker.getHeaderLength() + marker.getMessageLength() > packet.remaining()) {
            Logging.logMessage(Logging.LEVEL_WARN, this, "Dropping malformed UDP packet from %s (%s)", sender,
                    marker.describeClient());
            return;
        }
        // Both slices start at the packet's current position, so the header begins at offset 0 of
        // each slice and the message follows it.
        ByteBuffer headerPart = packet.slice();
        headerPart.limit(marker.getHeaderLength());
        ByteBuffer messagePart = packet.slice();
        messagePart.position(marker.getHeaderLength());
        messagePart.limit(marker.getHeaderLength() + marker.getMessageLength());
        RPC.RPCHeader header;
        try {
            header = RPC.RPCHeader.parseFrom(headerPart);
        } catch (InvalidProtocolBufferException e) {
            Logging.logMessage(Logging.LEVEL_WARN, this, "Dropping UDP packet with corrupt header from %s: %s", sender, e);
            return;
        }
        // The final slice makes the message start at position 0 for the handler.
        dispatcher.dispatch(header, messagePart.slice(), sender);
    }
}
