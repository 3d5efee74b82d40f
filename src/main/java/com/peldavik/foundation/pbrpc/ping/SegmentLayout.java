/*
 * Runs one receive loop per thread: one buffer sized to the maximum packet is reused for every
 * datagram, which is received, flipped, counted in the byte and RPC metrics, then passed to the
 * current handler under a processing-latency timer. The loop ends when the thread is interrupted
 * or the channel is closed. The handler is volatile so it can be set after the thread starts;
 * packets that arrive before then are counted and discarded.
 */
package com.peldavik.foundation.pbrpc.ping;

import com.peldavik.foundation.logging.Logging;
import com.peldavik.metrics.BucketedTimer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.DatagramChannel;

/**
 * A receiver thread of a {@link UdpServer}: takes packets from its (shared) channel and hands each
 * to the server's {@link PacketHandler}. Interrupting it closes the channel and ends it.
 */
class SegmentLayout extends Thread {

    private final DatagramChannel channel;
    private volatile PacketHandler handler;

    SegmentLayout(DatagramChannel channel) {
        this.channel = channel;
        setDaemon(true);
    }

    void setHandler(PacketHandler handler) {
        this.handler = handler;
    }

    @Override
    public void run() {
        // Allocated once per thread, so a handler must not keep the buffer past its call; the next
        // receive overwrites it.
        ByteBuffer packet = ByteBuffer.allocate(UdpServer.MAX_PACKET_SIZE_BYTES.get());
        while (!isInterrupted()) {
            InetSocketAddress sender;
            packet.clear();
            try {
                sender = (InetSocketAddress) channel.receive(packet);
            } catch (ClosedChannelException e) {
                break;
            } catch (IOException e) {
                Logging.logMessage(Logging.LEVEL_WARN, this, "Receiving UDP packet failed: %s", e.toString());
                // Any other receive error only skips this packet; the loop keeps running.
                continue;
            }
            packet.flip();
            UdpServer.BYTES_RX.add(packet.remaining());
            UdpServer.RPCS_RX.increment();
            // Read once into a local, so the null check and the call use the same handler even if
            // it is replaced concurrently.
            PacketHandler handler = this.handler;
            if (handler == null) {
                continue;
            }
            BucketedTimer timer = UdpServer.PROCESSING_LATENCY.startTimer();
            try {
                handler.handlePacket(packet, sender);
            } catch (RuntimeException e) {
                Logging.logError(this, "Error handling UDP packet from " + sender, e);
            }
            timer.stop();
        }
    }
}
