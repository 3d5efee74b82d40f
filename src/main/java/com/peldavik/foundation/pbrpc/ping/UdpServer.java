/*
 * Runs a UDP endpoint. start opens SEND_SOCKET_COUNT send channels and one receive channel bound
 * to the port on each configured address, then starts workersPerSocket worker threads per receive
 * channel, each built around that channel and given the current handler. send writes a packet
 * through the first receive channel or, when separate send sockets are enabled, through a
 * round-robin send channel, and counts bytes, RPCs, latency and some errors. setHandler works
 * before or after start, because both share the handler field and the workers list. shutdown
 * interrupts and then joins every worker.
 */
package com.peldavik.foundation.pbrpc.ping;

import com.google.common.collect.Lists;
import com.peldavik.constants.BooleanConstant;
import com.peldavik.constants.IntegerConstant;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.metrics.BucketedTimer;
import com.peldavik.metrics.Counter3;
import com.peldavik.metrics.LatencyHistogramMetric;
import com.peldavik.metrics.Metric;
import com.peldavik.proto.Metrics.MetricDescription.Unit;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NoRouteToHostException;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.channels.UnresolvedAddressException;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class UdpServer {

    public static final IntegerConstant MAX_PACKET_SIZE_BYTES =
        new IntegerConstant("udp.maxPacketSizeBytes", 4096);

    /**
     * Requested per-socket buffer size. The kernel may grant less, and start reads the real size
     * back, exports it and logs a warning when it is smaller.
     */
    public static final IntegerConstant MAX_RCVBUF_SIZE_BYTES =
        new IntegerConstant("udp.maxRcvbufSizeBytes", 67108864);

    public static final IntegerConstant MAX_SNDBUF_SIZE_BYTES =
        new IntegerConstant("udp.maxSndbufSizeBytes", 1048576);

    /**
     * Default for workersPerSocket when a constructor without that argument is used.
     */
    private static final IntegerConstant WORKERS_PER_SOCKET =
        new IntegerConstant("udp.workersPerSocket", 4);

    static final IntegerConstant WORKER_RT_PRIO =
        new IntegerConstant("udp.workerRTPrio", -1);

    static final IntegerConstant WORKER_NORMAL_PRIO =
        new IntegerConstant("udp.workerNormalPrio", 4);

    static final BooleanConstant PIN_WORKER_THREAD =
        new BooleanConstant("udp.worker.pinThread", true);

    /**
     * Number of send channels start always opens, even when SEPARATE_SEND_SOCKETS is false and
     * send ignores them.
     */
    private static final IntegerConstant SEND_SOCKET_COUNT =
        new IntegerConstant("udp.sendSocketCount", 1);
    private static final BooleanConstant SEPARATE_SEND_SOCKETS =
        new BooleanConstant("udp.separateSendSockets", false);

    public static final Counter3 BYTES_RX =
        new Counter3("/rpc/udp/bytes_rx",
            Unit.BYTES,
            "Total number of raw bytes received.");

    public static final Counter3 BYTES_TX =
        new Counter3("/rpc/udp/bytes_tx",
            Unit.BYTES,
            "Total number of raw bytes sent.");

    public static final Counter3 RPCS_RX    =
        new Counter3("/rpc/udp/rpcs_rx",
            Unit.NO_UNIT,
            "Total number of RPCs received.");

    public static final Counter3 RPCS_TX    =
        new Counter3("/rpc/udp/rpcs_tx",
            Unit.NO_UNIT,
            "Total number of RPCs sent.");

    static final LatencyHistogramMetric PROCESSING_LATENCY =
        new LatencyHistogramMetric("/rpc/udp/processing_latency",
            "Time in us necessary to process a received UDP packet",
            LatencyHistogramMetric.COMPACT_BOUNDS_MICROS);

    private static final LatencyHistogramMetric SEND_LATENCY =
        new LatencyHistogramMetric("/rpc/udp/send_latency",
            "Time in us necessary to send a UDP packet",
            LatencyHistogramMetric.COMPACT_BOUNDS_MICROS);

    private static final Metric UDP_SNDBUF_SIZE =
        new Metric(
            "/rpc/udp/udp_sndbuf_size",
            Unit.BYTES,
            "Effective UDP send buffer size");

    private static final Metric UDP_RCVBUF_SIZE =
        new Metric(
            "/rpc/udp/udp_rcvbuf_size",
            Unit.BYTES,
            "Effective UDP receive buffer size");

    private static final Counter3 ERROR_EPERM =
            new Counter3("/rpc/udp/error_eperm",
                    Unit.NO_UNIT,
                    "Total number of UDP EPERM errors");
    private static final Counter3 ERROR_NO_ROUTE =
            new Counter3("/rpc/udp/error_no_route",
                    Unit.NO_UNIT,
                    "Total number of UDP no route to host errors");

    private final int port;
    private final int workersPerSocket;
    private final List<SegmentLayout> workers;

    /**
     * One receive channel is bound per entry, and a null entry binds the wildcard address.
     */
    private final InetAddress[] addresses;
    /**
     * Round-robin counter choosing the send channel; it may wrap past Integer.MAX_VALUE, which
     * send handles.
     */
    private final AtomicInteger sendIndex;

    /**
     * Kept so workers created later in start get the handler set before start.
     */
    private PacketHandler handler;
    /**
     * Both arrays stay null until start runs.
     */
    private DatagramChannel[] sendChannels;
    private DatagramChannel[] receiveChannels;
    private final String name;

    public UdpServer(int port, InetAddress[] addresses) {
        this(port, addresses, "default");
    }

    public UdpServer(int port, InetAddress[] addresses, String name) {
        this(port, addresses, name, WORKERS_PER_SOCKET.get());
    }

    public UdpServer(int port, InetAddress[] addresses, String name,
        int workersPerSocket) {
        this.port = port;
        this.workersPerSocket = workersPerSocket;
        this.name = name;


        // A null argument becomes a one-element array holding null, so start binds a single
        // wildcard socket on the port.
        if (addresses == null) {
            this.addresses = new InetAddress[1];
        } else {
            this.addresses = addresses;
        }

        this.workers = Lists.newArrayList();

        this.sendIndex = new AtomicInteger();
    }

    public int getPort() {
        return port;
    }

    public void send(ByteBuffer packet, InetSocketAddress targetAddress) {

        // start assigns receiveChannels after sendChannels, so a non-null receiveChannels also
        // means the send array exists.
        if (receiveChannels == null) {
            Logging.logMessage(
                Logging.LEVEL_INFO,
                this,
                "UDP sockets not initialized yet, dropping message to " +
                    "%s",
                targetAddress);
            return;
        }

        try {
            // Bytes are counted from limit, not remaining, and before the send, so failed sends
            // are counted too.
            BYTES_TX.add(packet.limit());
            RPCS_TX.increment();

            BucketedTimer timer = SEND_LATENCY.startTimer();

            if (SEPARATE_SEND_SOCKETS.get()) {
                // Example: with 2 channels the counter gives 0,1,0,1. After it wraps negative, -7
                // % 2 is -1 and Math.abs gives 1, so the index stays within 0..length-1.
                sendChannels[Math.abs(sendIndex.getAndIncrement() % sendChannels.length)]
                    .send(packet, targetAddress);
            } else {
                // In shared mode packets leave from the first receive socket, so their source port
                // is the bound server port.
                receiveChannels[0].send(packet, targetAddress);
            }

            // Reached only when send does not throw.
            timer.stop();
        } catch (IOException | UnresolvedAddressException e) {
            // EPERM is detected only by this exact message text. Other socket errors are only
            // logged.
            if (e instanceof SocketException && e.getMessage().equals("Operation not permitted")) {
                ERROR_EPERM.increment();
            }
            if (e instanceof NoRouteToHostException) {
                ERROR_NO_ROUTE.increment();
            }
            Logging.logMessage(
                Logging.LEVEL_WARN,
                this,
                "Sending UDP packet to %s failed: %s",
                targetAddress,
                e.toString());
        }
    }

    public void setHandler(PacketHandler handler) {
        this.handler = handler;
        for (SegmentLayout w : workers) {
            w.setHandler(handler);
        }
    }

    public void start() {

        try {
            sendChannels = new DatagramChannel[SEND_SOCKET_COUNT.get()];
            receiveChannels = new DatagramChannel[this.addresses.length];

            final int currentSndBufSizeBytes = MAX_SNDBUF_SIZE_BYTES.get();
            final int currentRcvBufSizeBytes = MAX_RCVBUF_SIZE_BYTES.get();

            // Every send socket writes the same "interface=*" series, so the last one opened sets
            // the exported value.
            for (int i = 0; i < SEND_SOCKET_COUNT.get(); i++) {
                sendChannels[i] = DatagramChannel.open();
                sendChannels[i].socket().setSendBufferSize(currentSndBufSizeBytes);
                final int actualUdpSndbufSize = sendChannels[i].socket().getSendBufferSize();
                UDP_SNDBUF_SIZE.set("interface=*", actualUdpSndbufSize);
                if (actualUdpSndbufSize < currentSndBufSizeBytes) {
                    Logging.logMessage(Logging.LEVEL_WARN, this,
                            "Unable to set a desired UDP socket send buffer size: %d (interface: %s, "
                                    + "current size: %d). You may need to adjust the kernel parameter: net.core.wmem_max = %d",
                            currentSndBufSizeBytes, "*",
                            actualUdpSndbufSize, currentSndBufSizeBytes);
                }
            }

            for (int i = 0; i < this.addresses.length; i++) {

                receiveChannels[i] =
                    DatagramChannel.open();

                // Binding an InetSocketAddress built from a null address uses the wildcard
                // address.
                receiveChannels[i].socket().bind(
                    new InetSocketAddress(this.addresses[i], this.port));

                receiveChannels[i].socket().setReceiveBufferSize(currentRcvBufSizeBytes);
                final int actualUdpRcvBufSize = receiveChannels[i].socket()
                        .getReceiveBufferSize();
                if (this.addresses[i] != null) {
                    UDP_RCVBUF_SIZE.set(
                            "interface=" + this.addresses[i],
                            actualUdpRcvBufSize);
                } else {
                    UDP_RCVBUF_SIZE.set(
                            "interface=*",
                            actualUdpRcvBufSize);
                }
                if (actualUdpRcvBufSize < currentRcvBufSizeBytes) {
                    Logging.logMessage(Logging.LEVEL_WARN, this,
                            "Unable to set a desired UDP socket receive buffer size: %d (interface: %s, "
                                    + "current size: %d). You may need to adjust the kernel parameter: net.core.rmem_max = %d",
                            currentRcvBufSizeBytes, this.addresses[i] == null ? "*" : this.addresses[i],
                            actualUdpRcvBufSize, currentRcvBufSizeBytes);
                }

                // Example: 2 addresses with 4 workers each give 8 threads, named like
                // name-Udp-any-0 through name-Udp-any-3 for a null address.
                for (int k = 0; k < this.workersPerSocket; k++) {
                    SegmentLayout worker =
                        new SegmentLayout(receiveChannels[i]);

                    worker.setName(this.name +"-Udp-" + (this.addresses[i] == null ? "any" :
                            this.addresses[i]) +"-"+ k);

                    this.workers.add(worker);
                    worker.start();

                    // The handler is passed after the thread starts. Workers created before a
                    // later setHandler call get it through that method's loop.
                    if (this.handler != null) {
                        worker.setHandler(this.handler);
                    }
                }
            }
        } catch (Throwable t) {
            // Checked exceptions such as IOException propagate unchanged. rethrow throws itself,
            // and its RuntimeException return type only lets this statement compile.
            throw rethrow(t);
        }
    }

    public void shutdown() {

        // Every worker is interrupted first so all can stop at once, and only then joined. An
        // interrupted join is ignored and the next worker is joined.
        for (Thread w : workers) {
            w.interrupt();
        }
        for (Thread w : workers) {
            try {
                w.join();
            } catch (InterruptedException e) {
            }
        }
    }

    /**
     * Affects only workers already created, so calling it before start changes nothing.
     */
    public void setWorkerPriority(int priority) {
        for (SegmentLayout worker : workers) {
            worker.setPriority(priority);
        }
    }

    // Rethrows any throwable without having to declare it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
