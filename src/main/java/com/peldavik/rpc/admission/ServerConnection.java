/*
 * Holds the server-side state of one client connection. Parsed requests are counted and collected
 * by enqueueRequest, then handed to a dispatcher in one batch by dispatchRequests. Responses and
 * keep-alives travel through isAllowed or sendKeepAliveIfIdle into a non-blocking outgoing queue,
 * which a sender drains with drainRequestQueue. When the queue reports the connection must block,
 * the connection is handed to the limiter. The blocked timer is started and stopped through
 * startBlock and endBlock. closeAllRequests terminates the queue, which is also what isClosed
 * checks, and fails every queued and partially sent message.
 */
package com.peldavik.rpc.admission;

import com.peldavik.authorization.ClientIdentity;
import com.peldavik.constants.TimeConstant;
import com.peldavik.foundation.Clock;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.buffer.ReusableBuffer;
import com.peldavik.foundation.concurrent.NonBlockingQueue;
import com.peldavik.foundation.concurrent.QueueMetrics;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.foundation.pbrpc.channel.SocketChannelWrapper;
import com.peldavik.foundation.pbrpc.message.PendingBuffers;
import com.peldavik.foundation.pbrpc.server.ConnectionSettings;
import com.peldavik.foundation.pbrpc.server.RequestDispatcher;
import com.peldavik.foundation.pbrpc.server.RequestHistory;
import com.peldavik.foundation.pbrpc.server.RpcConnectionBase;
import com.peldavik.foundation.pbrpc.server.RpcMetrics;
import com.peldavik.foundation.pbrpc.server.RpcServerRequest;
import com.peldavik.foundation.pbrpc.server.RpcServerResponse;
import com.peldavik.metrics.BucketedTimer;
import com.peldavik.metrics.LatencyHistogramMetric;
import com.peldavik.proto.RPC;

import java.io.IOException;
import java.net.SocketAddress;
import java.nio.channels.CancelledKeyException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Connection between an RPC client and an RPC server.
 */
public class ServerConnection extends RpcConnectionBase {

    public static final LatencyHistogramMetric blockedDurationNormalHigh = new LatencyHistogramMetric(
            "/rpc_server/blocked_connection_duration_normal_high", "Duration for which a connection with waiting requests was blocked.",
            LatencyHistogramMetric.LATENCY_BOUNDS_MICROS);

    public static final LatencyHistogramMetric blockedDurationLow = new LatencyHistogramMetric(
            "/rpc_server/blocked_connection_duration_low", "Duration for which a connection with waiting requests was blocked.", LatencyHistogramMetric.LATENCY_BOUNDS_MICROS);

    /**
     * Send a keep alive when nothing has been send for that time.
     */
    final static TimeConstant sendKeepAliveAfter = new TimeConstant(
            "rpc.server.sendKeepAliveAfter", 4, TimeUnit.SECONDS);

    private final RequestHistory requestHandler;
    private final QueueMetrics statistics;
    /**
     * Outgoing messages, meaning responses and keep-alives. Terminating this queue is what marks
     * the connection closed.
     */
    private final NonBlockingQueue requestQueue;

    private final SocketChannelWrapper transport;

    private final SocketAddress remoteAddress;
    private final SocketAddress localAddress;

    private final ReceiveBuffers receiveBuffers;
    /**
     * Parsed requests waiting for the next dispatchRequests call; only discardPendingRequests or a
     * successful dispatch empties it.
     */
    private final List pendingRequests;

    private long receivedBytes;
    private long sentBytes;
    private long totalRequests;
    /**
     * Raised for each request added and lowered in onRequestFinished. Keep-alives are sent only
     * while it is non-zero or the connection is blocked.
     */
    private volatile int requestsInFlight;
    private volatile int pendingCount;
    /**
     * Raised by whole batches in dispatchRequests and lowered once per non-control message
     * enqueued. The remainder is subtracted from the global metric on close.
     */
    private int dispatchedRequests;

    /**
     * Sum of the total data sizes of counted requests, reduced again by onRequestReleased.
     */
    private volatile long pendingCost;

    /**
     * Connection state used to determine whether to block a connection.
     */
    private final RpcConfig connectionLimiter;

    private volatile boolean blocked;
    private volatile long blockCount;
    private BucketedTimer blockedTimer;

    /**
     * Milliseconds of the last send, set by markSent or by a keep-alive. The idle check compares
     * against it.
     */
    private long lastSendTime;
    private boolean keepAliveEnabled;
    private long keepAliveCount;

    /**
     * Authorization info for this connection. Initialized lazily on first access.
     */
    private volatile ClientIdentity clientIdentity;

    private final PendingBuffers pendingResponses;
    private SelectionKey selectionKey;
    private Object userData;
    
    ServerConnection(SocketChannelWrapper transport, RpcConfig connectionLimiter, RequestHistory requestHandler, QueueMetrics statistics) {
        assert transport != null;

        this.transport = transport;
        this.requestHandler = requestHandler;
        this.statistics = statistics;
        this.requestQueue = new NonBlockingQueue();

        this.connectionLimiter = connectionLimiter;

        SocketAddress lcAddr = null;
        SocketAddress lclAddr = null;
        // Addresses are read once here. If the socket throws, both fields stay null.
        try {
            lcAddr = transport.socket().getRemoteSocketAddress();
            lclAddr = transport.socket().getLocalSocketAddress();
        } catch (Throwable ex) {
            // addresses stay null if the socket cannot report them
        } finally {
            remoteAddress = lcAddr;
            localAddress = lclAddr;
        }

        this.receiveBuffers = new ReceiveBuffers();
        this.pendingRequests = new ArrayList();

        keepAliveEnabled = true;

        this.pendingResponses = new PendingBuffers();
    }

    @Override
    public String toString() {
        return remoteAddress.toString();
    }

    @Override
    public SocketAddress getRemoteAddress() {
        return remoteAddress;
    }

    @Override
    public ClientIdentity getClientIdentity() throws ErrorResponseException, IOException {
        // Double-checked locking on the volatile field, so the transport is asked for the identity
        // at most once.
        ClientIdentity clientIdentity = this.clientIdentity;
        if (clientIdentity == null) {
            synchronized (this) {
                clientIdentity = this.clientIdentity;
                if (clientIdentity == null) {
                    clientIdentity = this.clientIdentity = getTransport().getClientIdentity();
                }
            }
        }
        // Checked after the lookup, so a closed connection yields CANCELLED even when the identity
        // is already cached.
        if (isClosed()) {
            throw new ErrorResponseException(RPC.ErrorType.CANCELLED,
                    "Connection from %s is already closed, cancelled request", remoteAddress);
        }
        return clientIdentity;
    }

    public String selectionStatus(Selector selector) {
        try {
            if (transport == null) {
                return "no socket";
            }
            // A cancelled key makes interestOps throw, and that exception is reported as "closed".
            final SelectionKey selectionKey = transport.keyFor(selector);
            if (selectionKey == null) {
                return "no keys";
            }
            return "select=" + Integer.toString(selectionKey.interestOps()) + " latestsentmillisago=" + (System.currentTimeMillis() - lastSendTime);
        } catch (CancelledKeyException e) {
            return "closed";
        }
    }

    public ConnectionSettings getStats() {
        // The queued count adds messages still in the outgoing queue to responses that are only
        // partly written.
        return new ConnectionSettings(
                remoteAddress, info != null ? info.toString() : "not known", requestsInFlight,
                requestQueue.size() + pendingResponses.size(), pendingCost, receivedBytes, sentBytes, totalRequests, requestQueue.isTerminated(),
                blockCount, blockedDurationMillis(), keepAliveCount, transport.getSecurity());
    }

    private long blockedDurationMillis() {
        if (blockedTimer == null) {
            return 0;
        }

        // Example: timer start 1,000,000,000 ns and now 3,500,000,000 ns give 2,500,000,000 /
        // 1,000,000 = 2500 ms.
        return (System.nanoTime() - blockedTimer.getStartNanos()) / 1_000_000;
    }

    int getRequestsInFlight() {
        assert requestsInFlight >= 0;
        return requestsInFlight;
    }

    int getPendingCount() {
        assert pendingCount >= 0;
        return pendingCount;
    }

    int getDispatchedRequests() {
        assert dispatchedRequests >= 0;
        return dispatchedRequests;
    }

    public long getPendingCost() {
        return pendingCost;
    }

    public SocketChannelWrapper getTransport() {
        return transport;
    }

    List drainRequestQueue() {
        List requests = requestQueue.take();
        if (!requests.isEmpty()) {
            statistics.recordDequeueBatch(requests.size());
        }
        return requests;
    }

    public ReceiveBuffers getReceiveBuffers() {
        return receiveBuffers;
    }

    void markSent() {
        lastSendTime = Clock.currentTimeMillis();
    }

    /**
     * Cost is the request's total data size, which onRequestReleased later subtracts.
     */
    private void onRequestAdded(long cost) {
        totalRequests++;
        requestsInFlight++;
        pendingCount++;
        pendingCost = pendingCost + cost;

        RpcMetrics.requestsReceived.increment();
        RpcMetrics.requestsInFlight.increment();
    }

    void onRequestReleased(long cost) {
        assert pendingCount > 0;
        pendingCount--;
        pendingCost = pendingCost - cost;
    }

    void onRequestFinished() {
        assert requestsInFlight > 0;
        RpcMetrics.requestsInFlight.decrement();
        requestsInFlight--;
    }

    void addReceivedBytes(long size) {
        receivedBytes += size;
    }

    public void addSentBytes(long size) {
        sentBytes += size;
    }

    public boolean isBlocked() {
        return blocked;
    }

    public void startBlock() {
        // Precondition: not already blocked. Every startBlock must be paired with one endBlock.
        assert blockedTimer == null;

        // The histogram is picked by the inherited priority: 0 or above goes to normal/high, below
        // 0 goes to low.
        if (priority >= 0) {
            blockedTimer = blockedDurationNormalHigh.startTimer();
        } else {
            blockedTimer = blockedDurationLow.startTimer();
        }

        blocked = true;
        blockCount++;
    }

    public void endBlock(boolean countDuration) {
        assert (blockedTimer != null);
        // With countDuration false, the timer is dropped without recording the blocked time.
        if (countDuration) {
            blockedTimer.stop();
        }
        blockedTimer = null;

        blocked = false;
    }

    int getBlockLimit() {
        return priority;
    }

    /**
     * Parse the header of an incoming request.
     *
     * @param in
     *            buffers holding the received request
     * @param receivedRequestSize
     *            number of bytes read
     * @param processingStartNanos
     *            timestamp for metrics
     * @return incoming request instance
     * @throws IOException
     *             if parsing fails
     */
    public RpcServerRequest parseRequest(ReusableBuffer[] in, int receivedRequestSize, long processingStartNanos) throws IOException {

        // The request is bound to this connection. Its header then initializes the
        // connection-level fields through initFromHeader.
        RpcServerRequest rpcInMessage = new RpcServerRequest(this, processingStartNanos);
        try {
            rpcInMessage.parseRequestBuffers(in, receivedRequestSize);
            initFromHeader(rpcInMessage.getHeader().getRequestHeader());
        } catch (IOException ex) {
            // The failure is logged and rethrown, so the caller sees the original IOException.
            Logging.logMessage(Logging.LEVEL_INFO, this, "Invalid RPC header received from %s, closing connection: %s", remoteAddress, ex);
            throw ex;
        }

        return rpcInMessage;
    }

    /**
     * Enqueue an incoming request in the pending list.
     *
     * @param request
     *            request to add
     */
    public void enqueueRequest(RpcServerRequest request) {
        // Precondition: the connection is not closed. The request stays in pendingRequests until
        // dispatchRequests runs.
        assert !requestQueue.isTerminated();

        onRequestAdded(request.getTotalDataSize());

        requestHandler.recordRequest(request);
        pendingRequests.add(request);
    }

    /**
     * Dispatch all requests in the pending list.
     */
    public void dispatchRequests(RequestDispatcher dispatcher) {
        if (pendingRequests.isEmpty()) {
            return;
        }

        try {
            // The dispatcher gets the list itself. Counters are updated and the list cleared only
            // if dispatch returns; on a throw the list keeps its requests.
            dispatcher.dispatchRequests(pendingRequests);
            dispatchedRequests += pendingRequests.size();
            RpcMetrics.dispatchedRequests.add(pendingRequests.size());
        } catch (Throwable t) {
            Logging.logError(this, "Exception in RPC request handler", t);
            throw t;
        }
        pendingRequests.clear();
    }

    /**
     * Release all pending requests on connection close.
     */
    public void discardPendingRequests() {
        if (pendingRequests.isEmpty()) {
            return;
        }

        Logging.logMessage(Logging.LEVEL_DEBUG, this, "Discarding received requests on connection close.");

        try {
            // Each request's buffers are freed. An error is logged, and the list is cleared
            // regardless.
            for (Iterator i = pendingRequests.iterator(); i.hasNext();) {
                RpcServerRequest m = (RpcServerRequest) i.next();
                m.freeBuffers();
            }
        } catch (Throwable e) {
            Logging.logError(this, "Non-critical error while discarding unused requests", e);
        }
        pendingRequests.clear();
    }

    /**
     * Records an error response, serializes the response and queues it for
     * sending.
     *
     * @return true if the response was queued, false if the connection is closed
     */
    @Override
    public boolean isAllowed(RpcServerResponse response) {
        // Error responses are recorded in the request history before serialization.
        if (response.getRpcHeader() != null && response.getRpcHeader().hasErrorResponse()) {
            requestHandler.recordError(response.getRequest(), response.getRpcHeader().getErrorResponse());
        }

        response.serialize();
        return enqueueMessage((OutgoingMessage) response);
    }

    private boolean enqueueMessage(OutgoingMessage msg) {
        // On a closed connection the message is released, and only control messages are completed
        // as failed. The caller gets false.
        if (requestQueue.isTerminated()) {
            msg.release();
            if (msg.isControlMessage()) {
                msg.complete(false);
            }
            return false;
        }

        // Each response balances the increment done when its request was dispatched. Keep-alives
        // are not counted.
        if (!msg.isControlMessage()) {
            dispatchedRequests--;
            RpcMetrics.dispatchedRequests.decrement();
        }

        // negative results are status codes of the queue
        int currentSize = requestQueue.offer(msg);
        // The assert flags -2, but when assertions are off -2 is still handled as a rejection
        // below.
        assert currentSize != -2 : "Queue is unlimited (Integer.MAX_VALUE reached)";
        // -3 and -2 mean the offer was refused, so the message gets the same cleanup as on a
        // closed queue.
        if (currentSize == -3
                || currentSize == -2) {
            msg.release();
            if (msg.isControlMessage()) {
                msg.complete(false);
            }
            return false;
        }
        // -1 means the message was accepted but the connection must block. It is handed to the
        // limiter, and size 0 is recorded. Example: offer returns 5, so recordEnqueue(5); offer
        // returns -1, so the connection is added as blocked and recordEnqueue(0) runs.
        if (currentSize == -1) {
            currentSize = 0;
            connectionLimiter.addBlockedConnection(this);
        }
        statistics.recordEnqueue(currentSize);

        return true;
    }

    @Override
    public boolean isAbortRequested() {
        return requestQueue.isTerminated();
    }

    public boolean isClosed() {
        return requestQueue.isTerminated();
    }

    /**
     * Terminate the queue and complete all queued and pending messages as failed.
     */
    public void closeAllRequests() {
        // Repeat calls return here, so only the first close fails messages.
        if (requestQueue.isTerminated()) {
            return;
        }

        // Precondition: pending requests were dispatched or discarded first.
        assert pendingRequests.isEmpty() : pendingRequests.size();

        // terminate returns the messages still queued. Each is completed as failed before its data
        // is released.
        List requests = requestQueue.terminate();
        for (Iterator r = requests.iterator(); r.hasNext();) {
            OutgoingMessage rpcMessage = (OutgoingMessage) r.next();
            rpcMessage.complete(false);
            rpcMessage.release();
        }

        statistics.recordDequeueBatch(requests.size());
        // Dispatched requests that never got a response are removed from the global metric.
        RpcMetrics.dispatchedRequests.subtract(dispatchedRequests);

        receiveBuffers.release();

        // Responses already partly written to the socket are failed and released too.
        for (OutgoingMessage m : (Collection<OutgoingMessage>) pendingResponses.getPending()) {
            m.complete(false);
            m.release();
        }
    }

    /**
     * Send a keepalive message if no other message has been send recently.
     */
    public void sendKeepAliveIfIdle(long time) {
        // An idle connection with no requests in flight that is not blocked gets no keep-alives.
        if (!keepAliveEnabled || (getRequestsInFlight() == 0 && !blocked)) {
            return;
        }

        // time must use the same millisecond base as lastSendTime. Example with the 4 s default:
        // lastSendTime 10,000 and time 14,001 gives 4001 > 4000, so a keep-alive is sent; time
        // 14,000 sends nothing.
        if ((time - lastSendTime) > sendKeepAliveAfter.getInMs()) {
            if (Logging.isDebug()) {
                Logging.logMessage(Logging.LEVEL_DEBUG, this,
                    "No responses sent to %s for longer than %d seconds, sending keep-alive",
                    transport.socket().getRemoteSocketAddress(), sendKeepAliveAfter.getInS());
            }
            // The timestamp is updated before enqueueing, so another call inside the window sends
            // no second keep-alive even if the enqueue is refused.
            lastSendTime = time;
            keepAliveCount++;
            enqueueMessage(KeepAliveMessage.getInstance());
        }
    }

    public void registerSelectionKey(SelectionKey selectionKey) {
        // The key may be registered only once per connection. getSelectionKey expects it to be
        // set.
        assert this.selectionKey == null : "Selection key was already registered!";
        this.selectionKey = selectionKey;
    }

    public SelectionKey getSelectionKey() {
        assert selectionKey != null : "Selection was not yet registered!";
        return this.selectionKey;
    }

    public PendingBuffers getPendingResponses() {
        return pendingResponses;
    }
    
    /**
     * Set a state object which is associated with this connection. 
     * To clear it, set the state to null.
     */
    @Override
    public void setState(final Object state) {
        this.userData = state;
    }
    
    /**
     * Get the state object.
     * @return the state object set via {@link #setState(java.lang.Object) }
     * or null if no state object has been set, yet.
     */
    @Override
    public Object getState() {
        return this.userData;
    }
}
