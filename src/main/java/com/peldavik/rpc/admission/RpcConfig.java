/*
 * Runs the server side of RPC connections on a single worker thread, which owns the selector and
 * every change to selection interest. Other threads only add connections to newConnections,
 * writableConnections or resumedConnections and wake the selector. Each loop pass then does these
 * steps in order: register new sockets, turn on write interest, unblock resumed readers, serve the
 * ready keys, and send keep-alives. A request is counted with admission control when it is parsed.
 * It is released when its response is fully written or when its connection closes, so the two
 * sides must stay paired.
 */
package com.peldavik.rpc.admission;

import com.peldavik.constants.IntegerConstant;
import com.peldavik.foundation.CpuSet;
import com.peldavik.foundation.LifecycleThread;
import com.peldavik.foundation.buffer.BufferPool;
import com.peldavik.foundation.buffer.ReusableBuffer;
import com.peldavik.foundation.concurrent.QueueMetrics;
import com.peldavik.foundation.concurrent.TrackedExecutor;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.foundation.pbrpc.channel.HandshakeStatus;
import com.peldavik.foundation.pbrpc.channel.SocketChannelWrapper;
import com.peldavik.foundation.pbrpc.message.PendingBuffers;
import com.peldavik.foundation.pbrpc.message.RpcHeader;
import com.peldavik.foundation.pbrpc.server.ConnectionStats;
import com.peldavik.foundation.pbrpc.server.ConnectionWorker;
import com.peldavik.foundation.pbrpc.server.RequestDispatcher;
import com.peldavik.foundation.pbrpc.server.RequestHistory;
import com.peldavik.foundation.pbrpc.server.RpcServerRequest;

import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;

import lombok.SneakyThrows;

/**
 * A socket worker of the RPC server: one thread with one selector that reads the requests of its
 * connections, passes them on to the request dispatcher in the order received, and writes the
 * responses queued on the connections. Requests beyond what admission control allows stop the
 * reading of their connection until admission resumes it.
 */
public class RpcConfig extends LifecycleThread implements ConnectionWorker {

    /** The largest RPC message (header, message and data) a connection sends or accepts, in bytes. */
    public static final IntegerConstant MAX_MESSAGE_SIZE =
            new IntegerConstant("rpc.maxMessageSize", 64 * 1024 * 1024);

    /** How often idle connections are checked for keep-alives, in ms. */
    private static final long SELECT_TIMEOUT_MS = 1000;

    /**
     * Handed every request a connection has parsed, in the order it was read.
     */
    private final RequestDispatcher dispatcher;
    private final AdmissionControl admissionControl;
    private final CpuSet cpus;
    private final TrackedExecutor executor;
    private final QueueMetrics queueMetrics;
    private final Selector selector;

    /**
     * Filled by addConnection from any thread; drained and registered only by the worker loop.
     */
    private final Queue<ServerConnection> newConnections = new ConcurrentLinkedQueue<>();
    /** Connections whose response queue got its first message. */
    private final Queue<ServerConnection> writableConnections = new ConcurrentLinkedQueue<>();
    /** Connections admission control lets read again. */
    private final Queue<ServerConnection> resumedConnections = new ConcurrentLinkedQueue<>();
    /**
     * Iterated by stats calls on other threads while the worker adds and removes entries; the
     * copy-on-write list lets those loops run over a stable snapshot.
     */
    private final List<ServerConnection> connections = new CopyOnWriteArrayList<>();

    private volatile boolean quit;
    /**
     * Written only on the worker thread and read by getWorkerInfo from other threads.
     */
    private volatile long bytesRead;
    private volatile long bytesWritten;

    /**
     * Selector.open's IOException escapes unchecked through the constructor.
     */
    @SneakyThrows
    public RpcConfig(RequestDispatcher dispatcher, AdmissionControl admissionControl, String serverLabel,
                     CpuSet cpus, TrackedExecutor executor, QueueMetrics queueMetrics) {
        super(serverLabel + "-SocketWorker");
        this.dispatcher = dispatcher;
        this.admissionControl = admissionControl;
        this.cpus = cpus;
        this.executor = executor;
        this.queueMetrics = queueMetrics;
        this.selector = Selector.open();
    }

    @Override
    public void setLabel(String label) {
        setName(label + "-SocketWorker");
    }

    @Override
    public CpuSet getCpus() {
        return cpus;
    }

    @Override
    public void addConnection(SocketChannelWrapper channel, RequestHistory requestHistory) {
        newConnections.add(new ServerConnection(channel, this, requestHistory, queueMetrics));
        // Wakes a blocked select so the connection is registered now rather than after up to
        // SELECT_TIMEOUT_MS.
        selector.wakeup();
    }

    /** The connection has responses to write again. */
    void addBlockedConnection(ServerConnection connection) {
        writableConnections.add(connection);
        selector.wakeup();
    }

    @Override
    public List getActiveConnections() {
        List result = new ArrayList();
        for (ServerConnection connection : connections) {
            result.add(connection.getStats());
        }
        return result;
    }

    @Override
    public ConnectionStats getWorkerInfo() {
        ConnectionStats stats = new ConnectionStats();
        stats.activeConnections = connections.size();
        stats.bytesRead = bytesRead;
        stats.bytesWritten = bytesWritten;
        stats.pendingRequests = new ArrayList();
        for (ServerConnection connection : connections) {
            // Only connections whose reading is stopped by admission control are listed as
            // pending.
            if (connection.isBlocked()) {
                stats.pendingRequests.add(connection + " " + connection.getInfo());
            }
        }
        return stats;
    }

    @Override
    public void shutdown() {
        quit = true;
        // Without the wakeup the loop would notice quit only after the current select times out.
        selector.wakeup();
    }

    @Override
    public void run() {
        cpus.threadHook().beforeRun();
        notifyStarted();
        try {
            while (!quit) {
                // Returns after at most SELECT_TIMEOUT_MS even with no traffic, so the keep-alive
                // pass below runs at least that often.
                selector.select(SELECT_TIMEOUT_MS);
                registerNewConnections();
                // Write interest is switched on here rather than by the thread that queued the
                // response, so interest ops change only on this thread.
                for (ServerConnection c; (c = writableConnections.poll()) != null; ) {
                    setInterest(c, SelectionKey.OP_WRITE, true);
                }
                for (ServerConnection c; (c = resumedConnections.poll()) != null; ) {
                    // The connection may have closed, or been unblocked, between the admission
                    // callback and this pass; such entries are dropped.
                    if (!c.isClosed() && c.isBlocked()) {
                        c.endBlock(true);
                        setInterest(c, SelectionKey.OP_READ, true);
                    }
                }
                Iterator<SelectionKey> keys = selector.selectedKeys().iterator();
                while (keys.hasNext()) {
                    SelectionKey key = keys.next();
                    keys.remove();
                    ServerConnection connection = (ServerConnection) key.attachment();
                    try {
                        if (key.isValid() && key.isReadable()) {
                            try {
                                readRequests(connection);
                            } finally {
                                connection.dispatchRequests(dispatcher);
                            }
                        }
                        if (key.isValid() && key.isWritable()) {
                            writeResponses(connection);
                        }
                    } catch (IOException | RuntimeException e) {
                        // a broken or misbehaving connection must not end the worker
                        closeConnection(connection, e);
                    }
                }
                long now = System.currentTimeMillis();
                for (ServerConnection connection : connections) {
                    connection.sendKeepAliveIfIdle(now);
                }
            }
            // Closing removes from connections while this loop runs; the iteration uses the list's
            // snapshot, so every connection is still visited.
            for (ServerConnection connection : connections) {
                closeConnection(connection, null);
            }
            selector.close();
        } catch (Throwable t) {
            notifyCrashed(t);
        }
        // Runs after both a normal quit and a crash.
        notifyStopped();
    }

    private void registerNewConnections() throws IOException {
        for (ServerConnection c; (c = newConnections.poll()) != null; ) {
            try {
                SelectionKey key = c.getTransport().register(selector, SelectionKey.OP_READ, c);
                c.registerSelectionKey(key);
                connections.add(c);
            } catch (IOException e) {
                Logging.logMessage(Logging.LEVEL_WARN, this, "cannot register connection from %s: %s", c, e);
                c.getTransport().close();
            }
        }
    }

    private static void setInterest(ServerConnection connection, int op, boolean on) {
        SelectionKey key = connection.getSelectionKey();
        // Keys of closed connections are cancelled and would throw on interestOps, so they are
        // skipped.
        if (key.isValid()) {
            key.interestOps(on ? key.interestOps() | op : key.interestOps() & ~op);
        }
    }

    /**
     * Reads until the socket has no more data: a 12 byte record marker, then the header and
     * message (one buffer) and the data (a second buffer). A marker of zero lengths is a client's
     * keep-alive request.
     */
    private void readRequests(ServerConnection connection) throws IOException {
        ReceiveBuffers receive = connection.getReceiveBuffers();
        SocketChannelWrapper transport = connection.getTransport();
        // Once admission blocks the connection, reading stops after the request that caused the
        // block, which is still queued.
        while (!connection.isBlocked()) {
            boolean complete;
            long n;
            if (receive.getBuffers() == null) {
                ByteBuffer marker = receive.getHeaderBuffer();
                // First phase: fill the fixed-size record marker; the second phase fills the
                // buffers startMessage allocated.
                n = transport.read(marker);
                complete = !marker.hasRemaining();
            } else {
                ByteBuffer[] buffers = receive.getNioBuffers();
                n = transport.readBuffers(buffers);
                complete = !buffers[buffers.length - 1].hasRemaining();
            }
            if (n < 0) {
                throw new EOFException("connection closed by client " + connection);
            }
            connection.addReceivedBytes(n);
            bytesRead += n;
            if (!complete) {
                // A short read with progress, or bytes the transport already holds, is worth
                // another read at once; otherwise wait for the next readable event.
                if (n > 0 || transport.hasBufferedData()) {
                    continue;
                }
                return;
            }
            if (receive.getBuffers() == null) {
                startMessage(connection, receive);
            } else {
                // The low 24 bits of the marker's first int give the header length, which is used
                // to split the first buffer into header and message.
                int headerLength = receive.getHeaderBuffer().getInt(0) & 0x00FFFFFF;
                long startNanos = receive.getTraceStartNanos();
                ReusableBuffer[] in = receive.flipBuffers();
                // Reset before parsing so the next loop pass starts reading a fresh record marker.
                receive.reset();
                RpcServerRequest request = connection.parseRequest(in, headerLength, startNanos);
                admit(connection, request);
                connection.enqueueRequest(request);
            }
        }
    }

    private void startMessage(ServerConnection connection, ReceiveBuffers receive) throws IOException {
        ByteBuffer marker = receive.getHeaderBuffer();
        // The marker was filled by a read, so it is flipped before it is decoded.
        marker.flip();
        RpcHeader header = new RpcHeader(marker);
        if (header.getHeaderLength() == 0 && header.getMessageLength() == 0 && header.getDataLength() == 0) {
            // keep-alive request of the client; keep-alives are on by default
            receive.reset();
            return;
        }
        int mainLength = header.getHeaderLength() + header.getMessageLength();
        // Both lengths are capped separately. With the default 64 MiB cap, a 10 MiB message with
        // 60 MiB of data passes, but 70 MiB of data is rejected.
        if (header.getVersion() != 0 || header.getHeaderLength() <= 0 || header.getMessageLength() < 0
                || header.getDataLength() < 0 || mainLength > MAX_MESSAGE_SIZE.get()
                || header.getDataLength() > MAX_MESSAGE_SIZE.get()) {
            throw new IOException("invalid RPC record marker from " + connection + " ("
                    + header.describeClient() + ")");
        }
        // Example: header 100, message 400, data 8192 gives buffers of 500 and 8192 and an
        // expected total of 8692; with data 0 only the 500 byte buffer exists.
        ReusableBuffer[] buffers = header.getDataLength() > 0
                ? new ReusableBuffer[] { BufferPool.allocate(mainLength), BufferPool.allocate(header.getDataLength()) }
                : new ReusableBuffer[] { BufferPool.allocate(mainLength) };
        receive.setBuffers(buffers, mainLength + header.getDataLength());
        // The time taken here is passed to parseRequest when the message completes.
        receive.markTraceStart();
    }

    /** Counts the request in flight; stops reading the connection while admission is exceeded. */
    private void admit(final ServerConnection connection, RpcServerRequest request) throws IOException {
        RpcTarget target = connection.getInfo();
        // The waiter's resume may run on any thread, so it only queues the connection and wakes
        // the selector; the loop re-enables reading.
        if (!admissionControl.tryAdmit(target, new AdmissionWaiter() {
            @Override
            public void resume() {
                resumedConnections.add(connection);
                selector.wakeup();
            }
        })) {
            connection.startBlock();
            setInterest(connection, SelectionKey.OP_READ, false);
        }
        // Bytes are added even when admission failed, because the request is still enqueued and
        // will be released like any other.
        admissionControl.addBytesInFlight(target, request.getTotalDataSize());
    }

    /** Writes the queued responses until the socket takes no more. */
    private void writeResponses(ServerConnection connection) throws IOException {
        PendingBuffers pending = connection.getPendingResponses();
        SocketChannelWrapper transport = connection.getTransport();
        while (true) {
            // Messages queued since the last write are moved into the pending buffers and marked
            // as enqueued before the gather.
            List messages = connection.drainRequestQueue();
            for (Object message : messages) {
                ((OutgoingMessage) message).onEnqueued();
            }
            if (messages.isEmpty() && !pending.hasBuffers()) {
                // an empty drain left the queue idle: the next response registers again
                if (transport.performHandshake() == HandshakeStatus.COMPLETE) {
                    setInterest(connection, SelectionKey.OP_WRITE, false);
                }
                return;
            }
            long n = transport.write(pending.gather(messages));
            if (n < 0) {
                throw new EOFException("connection closed by client " + connection);
            }
            connection.addSentBytes(n);
            bytesWritten += n;
            connection.markSent();
            // Only messages whose bytes were all written by this call are completed; a partly
            // written message stays pending.
            for (Object message : pending.drainCompleted(n)) {
                completeMessage(connection, (OutgoingMessage) message);
            }
            // Data still pending means the socket buffer is full; the next writable event
            // continues.
            if (pending.hasBuffers()) {
                return;
            }
        }
    }

    private void completeMessage(ServerConnection connection, OutgoingMessage message) {
        boolean response = !message.isControlMessage();
        long cost = message.getCost();
        message.complete(true);
        message.release();
        // Control messages were never admitted, so only responses release a request and their
        // cost. This pairs with admit and addBytesInFlight.
        if (response) {
            connection.onRequestReleased(cost);
            connection.onRequestFinished();
            admissionControl.releaseRequestAndBytes(connection.getInfo(), 1, cost);
        }
    }

    private void closeConnection(ServerConnection connection, Exception reason) {
        // A false result means the connection was already closed, so cleanup and the admission
        // release happen only once per connection.
        if (!connections.remove(connection)) {
            return;
        }
        if (reason != null) {
            Logging.logMessage(reason instanceof EOFException ? 7 : 6, this,
                    "closing connection %s: %s", connection, reason.toString());
        }
        try {
            // The key is cancelled first so the selector stops reporting the connection and
            // setInterest skips it.
            connection.getSelectionKey().cancel();
            connection.discardPendingRequests();
            connection.closeAllRequests();
            // requests still in flight never get their response sent: release their admission
            int inFlight = connection.getRequestsInFlight();
            if (inFlight > 0 && connection.getInfo() != null) {
                admissionControl.releaseRequestAndBytes(connection.getInfo(), inFlight,
                        connection.getPendingCost());
            }
            // Clears the block left by admission, whose resume would otherwise find a closed
            // connection.
            if (connection.isBlocked()) {
                connection.endBlock(false);
            }
            connection.getTransport().close();
        } catch (Throwable t) {
            // Failures while closing are logged, not thrown, so the worker loop and the shutdown
            // loop keep going.
            Logging.logError(this, "error while closing connection " + connection, t);
        }
    }
}
