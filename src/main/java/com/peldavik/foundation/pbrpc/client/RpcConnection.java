/*
 * Manages the client side of one non-blocking socket connection to an RPC server, using a plain
 * buffering channel or a TLS transport when an SSL context is configured. Callers add requests
 * with sendRequest. The first request on an unconnected instance opens the socket, and the method
 * returns a ChannelAction for the selector loop. The selector side then calls registerSelector,
 * finishConnect, writeRequests and readResponses. Requests go from the send queue to the
 * PendingBuffers writer, and into pendingResponses keyed by call id once fully written. Responses
 * are matched back to their request by call id. Under the monitor, sendRequest, writeRequests,
 * collectTimedOut and closeAndDrain share the queue, the pending map and the queued count.
 */
package com.peldavik.foundation.pbrpc.client;

import com.peldavik.proto.Metrics;
import com.peldavik.proto.RPC;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.protobuf.TextFormat;
import com.peldavik.constants.IntegerConstant;
import com.peldavik.constants.TimeConstant;
import com.peldavik.foundation.Clock;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.SslContext;
import com.peldavik.foundation.buffer.BufferPool;
import com.peldavik.foundation.buffer.ReusableBuffer;
import com.peldavik.foundation.concurrent.QueueMetrics;
import com.peldavik.foundation.concurrent.TrackedExecutor;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.foundation.pbrpc.channel.BufferingChannel;
import com.peldavik.foundation.pbrpc.channel.HandshakeStatus;
import com.peldavik.foundation.pbrpc.channel.SocketChannelWrapper;
import com.peldavik.foundation.pbrpc.channel.SslTransport;
import com.peldavik.foundation.pbrpc.message.PendingBuffers;
import com.peldavik.foundation.pbrpc.message.RpcHeader;
import com.peldavik.foundation.pbrpc.message.RpcMessage;
import com.peldavik.metrics.Counter;
import com.peldavik.metrics.Gauge;
import com.peldavik.metrics.Histogram;
import com.peldavik.proto.Metrics.MetricDescription.Unit;
import com.peldavik.proto.RPC.ErrorType;
import com.peldavik.proto.RPC.RPCHeader;
import com.peldavik.rpc.admission.KeepAliveMessage;
import com.peldavik.rpc.admission.RpcConfig;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.CancelledKeyException;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.NotYetConnectedException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.nio.channels.UnresolvedAddressException;
import java.util.ArrayDeque;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.TimeUnit;

public class RpcConnection {
  /**
   * Upper bound for the reconnect backoff in scheduleReconnect. For example, attempt 7 gives 500 *
   * 2^7 = 64000 ms, which is clamped to 60000.
   */
  private static final int maxReconnectDelayMs = 60000;

  /**
   * Largest header length for which readResponses still reads and logs the RPC header of a record
   * whose marker failed validation.
   */
  private static final int maxRecordMarkerSize = 1024;

  /**
   * Shared empty queue that writeRequests iterates when no new requests were queued but the writer
   * still holds unwritten buffers. This class never adds to it.
   */
  private static final Queue<RpcClientRequest> emptyQueue = new ArrayDeque<>();

  /**
   * Base delay for scheduleReconnect. The attempt counter is incremented before the delay is
   * computed, so the first retry waits 500 * 2^1 = 1000 ms.
   */
  public static final int initialReconnectDelayMs = 500;

  /**
   * Metrics are static, so every connection in the process adds to the same counters, gauges and
   * histograms.
   */
  private static final Counter timeoutsCounter = new Counter("/rpc_client/rpc_timeouts", Metrics.MetricDescription.Unit.NO_UNIT,
      "Total number of RPCs that timed out.");
  private static final Counter sendQueueFullCounter = new Counter("/rpc_client/rpc_send_queue_full", Metrics.MetricDescription.Unit.NO_UNIT,
      "Total number of RPCs that were rejected due to send queue full.");
  private static final Gauge readyForSendGauge = new Gauge("/rpc_client/rpcs_ready_for_send", Metrics.MetricDescription.Unit.NO_UNIT,
      "Total number of RPCs that are waiting to be sent.");
  private static final Gauge inFlightGauge = new Gauge("/rpc_client/rpcs_in_flight", Metrics.MetricDescription.Unit.NO_UNIT,
      "Number of sent RPCs for which no response or timeout has been received yet.");
  private static final Gauge streamingInFlightGauge = new Gauge("/rpc_client/streaming_rpcs_in_flight", Metrics.MetricDescription.Unit.NO_UNIT,
      "Number of streaming RPCs for which no final response has been received yet.");
  private static final Counter sentCounter = new Counter("/rpc_client/rpc_sent", Metrics.MetricDescription.Unit.NO_UNIT, "Total number of RPCs sent.");
  private static final Counter bytesRxCounter = new Counter("/rpc_client/bytes_rx", Metrics.MetricDescription.Unit.BYTES,
      "Total number of raw bytes received.");
  private static final Counter bytesTxCounter = new Counter("/rpc_client/bytes_tx", Metrics.MetricDescription.Unit.BYTES,
      "Total number of raw bytes sent.");
  private static final Counter connectionAttemptsCounter = new Counter("/rpc_client/connection_attempts", Metrics.MetricDescription.Unit.NO_UNIT,
      "Total number of connection attempts.");
  private static final Counter connectionEstablishedCounter = new Counter("/rpc_client/connection_established", Metrics.MetricDescription.Unit.NO_UNIT,
      "Total number of connections established.");
  private static final Counter connectionRetryCounter = new Counter("/rpc_client/connection_retry_backoff", Metrics.MetricDescription.Unit.NO_UNIT,
      "Total number of connections attempts that are retries.");
  private static final Counter connectionBlockedCounter = new Counter("/rpc_client/connection_blocked_for_long", Metrics.MetricDescription.Unit.NO_UNIT,
      "Total number of long blocked connnections events");

  private static final Counter keepAliveReceivedCounter = new Counter("/rpc_client/keep_alive_received", Metrics.MetricDescription.Unit.NO_UNIT,
      "Total number of keep-alive responses received");
  private static final Counter unresolvedAddressCounter = new Counter("/rpc_client/connection_to_unresolved_address",
      Metrics.MetricDescription.Unit.NO_UNIT, "Connections whose target address is unresolved at creation");

  /**
   * Bucket bounds for how many ByteBuffers one gather write hands to the transport.
   */
  private static final Histogram buffersPerWriteHistogram = new Histogram("/rpc_client/buffers_per_write", "Buffers in one write call",
      new long[] {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 20, 30, 40, 50, 60, 70, 80, 90, 100, 1000}, Metrics.MetricDescription.Unit.NO_UNIT);
  /**
   * Records how many responses readResponses processed in one call. It is recorded only when the
   * time-slice or partial-read exit is taken.
   */
  private static final Histogram iterationsPerReadHistogram = new Histogram("/rpc_client/iterations_per_read", "",
      new long[] {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 20, 30, 40, 50, 60, 70, 80, 90, 100, 1000}, Metrics.MetricDescription.Unit.NO_UNIT);

  /**
   * How long sends may stay blocked before checkSendBlocked counts and logs the connection.
   */
  private static final TimeConstant blockedConnectionsWarnAfter = new TimeConstant("rpc.client.blockedConnectionsWarnAfter", 6, TimeUnit.MINUTES);

  /**
   * Silence threshold used by isServerDead while responses are outstanding.
   */
  static final TimeConstant considerServerDeadAfter = new TimeConstant("rpc.client.considerServerDeadAfter" , 10, TimeUnit.SECONDS);

  /**
   * Default for batchTimeSliceMs, the time budget of one readResponses or writeRequests loop.
   */
  private static final TimeConstant batchTimeSlice = new TimeConstant(
	      "rpc.client.batchTimeSlice", 10, TimeUnit.MILLISECONDS);

  // -1 means system default
  private static final IntegerConstant sendBufferSizeSetting = new IntegerConstant("rpc.client.sendBufferSize", -1);

  // -1 means system default
  private static final IntegerConstant receiveBufferSizeSetting = new IntegerConstant("rpc.client.receiveBufferSize", -1);

  /**
   * writeRequests swaps this for a fresh queue under the monitor instead of draining it. The I/O
   * path can then iterate the old queue without holding the lock while sendRequest keeps
   * appending.
   */
  private Queue<RpcClientRequest> sendQueue; // protected by this
  /**
   * Limit on queuedRequestCount, also used as the initial capacity of each new send queue.
   */
  private final int maxQueueSize;
  /**
   * Counts requests accepted by sendRequest and not yet fully written, timed out or failed.
   * Requests already handed to requestWriter are included, so the count can be larger than
   * sendQueue.size().
   */
  private int queuedRequestCount; // protected by this
  /**
   * Holds fully written requests by call id until their final response arrives. Interim responses
   * leave the entry in place.
   */
  private final Map<Integer, RpcClientRequest> pendingResponses;
  private final Selector selector;

  private final SslContext sslContext;
  /**
   * Fixed-size direct buffer that receives each record marker. The marker must be complete before
   * any body buffers are allocated.
   */
  private final ByteBuffer headerBuffer;

  private final InetSocketAddress address;

  private final long requestTimeoutMs;

  private final boolean sslEnabled;

  private final int maxMessageSize;

  /**
   * How long to keep on sending requests/receiving responses in one call
   * before returning, in millis.
   */
  private final long batchTimeSliceMs;

  private final String connectionName;

  private final TrackedExecutor callbacks;
  private final QueueMetrics scheduler;

  /**
   * Body buffers of the response currently being received. Null while the reader is waiting for a
   * record marker.
   */
  private ReusableBuffer[] responseBuffers; // owned by this
  /**
   * Parallel array of the underlying ByteBuffers, passed directly to the scatter read.
   */
  private ByteBuffer[] responseByteBuffers; // owned by this
  /**
   * Length of the RPC header at the front of responseBuffers[0]. Set to -1 when no response is in
   * progress.
   */
  private int responseHeaderSize; // owned by this
  /**
   * Cleared by scheduleReconnect and set again by finishConnect. While false, sendRequest rejects
   * requests that arrive before the socket finishes connecting.
   */
  private boolean initialConnectOk;

  /**
   * Null when no socket exists. Set by connect, and cleared again after a failed connect or by
   * closeAndDrain.
   */
  private volatile SocketChannelWrapper transport; // owned by this for writes
  /**
   * Null before registerSelector and after closeAndDrain. sendRequest reads its interest ops to
   * learn the connection phase.
   */
  private SelectionKey selectionKey;

  /**
   * Earliest wall-clock time at which canConnectNow allows another connect.
   */
  private volatile long reconnectNotBefore; // owned by this for writes

  /**
   * Number of consecutive failed attempts, the exponent of the backoff. finishConnect resets it to
   * 0.
   */
  private volatile int reconnectAttempts; // owned by this for writes
  /**
   * The last time this connection was used. Touched on connect and on {@link #sendRequest}.
   */
  volatile private long lastUsedTime; // owned by this for writes

  /**
   * When false, requests fail immediately in sendRequest and connect attempts are refused.
   */
  private volatile boolean available; // owned by this for writes

  /**
   * When did we start the last connect process?
   */
  private volatile long connectStartTime; // owned by this for writes
  /**
   * Newest server keep-alive timestamp seen by recordKeepAlive. Zero until the first one arrives,
   * and reset by closeAndDrain.
   */
  private volatile long lastServerKeepAlive; // owned by this for writes
  /**
   * Zero means writes are not blocked. Otherwise it holds the time a write last left bytes unsent.
   */
  private volatile long sendBlockedSince; // owned by this for writes

  private volatile long bytesSentTotal; // owned by this for writes
  private volatile long requestsSentTotal; // owned by this for writes
  private volatile long bytesReceivedTotal; // owned by this for writes
  private volatile long responsesReceivedTotal; // owned by this for writes

  /**
   * Value published by collectTimedOut at the end of each timeout scan. Read by toString and
   * getOldestRequestTime.
   */
  private volatile long oldestRequestTime;
  private volatile long oldestRequestTimeScratch; // protected by this
  /**
   * Updated on every successful read, at connect, and when sendRequest triggers a write.
   * isServerDead measures silence from here.
   */
  private volatile long lastReceiveTime;
  /**
   * Set by finishConnect so the first write on a new connection asks the server for keep-alives.
   */
  private boolean keepAlivePending; // protected by this
  /**
   * Created fresh by finishConnect for each connection. It holds buffers the socket has not yet
   * accepted and the requests they belong to.
   */
  private PendingBuffers requestWriter; // owned by this

  // CONSTRUCTOR
  RpcConnection(Selector selector, InetSocketAddress address, SslContext sslContext, boolean sslEnabled,
      long requestTimeoutMs, int maxQueueSize, TrackedExecutor callbacks, QueueMetrics scheduler) {
    // The constructor opens no socket; the first sendRequest triggers connect.
    this.selector = selector;
    this.callbacks = callbacks;
    this.address = address;
    this.sslContext = sslContext;
    this.sslEnabled = sslEnabled;
    this.requestTimeoutMs = requestTimeoutMs;
    this.maxQueueSize = maxQueueSize;
    this.scheduler = scheduler;
    this.maxMessageSize = RpcConfig.MAX_MESSAGE_SIZE.get();
    this.batchTimeSliceMs = batchTimeSlice.getInMs();
    this.pendingResponses = Maps.newHashMap();
    this.lastUsedTime = Clock.currentTimeMillis();
    this.reconnectAttempts = 0;
    this.reconnectNotBefore = 0;
    // Presized to maxQueueSize. queuedRequestCount enforces the limit, not the deque.
    this.sendQueue = new ArrayDeque<>(maxQueueSize);
    this.headerBuffer = ByteBuffer.allocateDirect(12);
    // Both flags start true, so the very first request is allowed to start a connect.
    this.available = true;
    this.initialConnectOk = true;
    this.lastServerKeepAlive = 0;
    this.connectionName = ("connection-" + address.toString());
  }

  // SETTERS AND GETTERS
  boolean isAvailable() {
    return available;
  }

  /**
   * Setting false makes sendRequest fail requests with DEVICE_NOT_AVAILABLE and stops
   * canConnectNow from permitting connects.
   */
  void setAvailable(boolean available) {
    this.available = available;
  }

  /**
   * Returns true only when a newer positive timestamp replaces one seen earlier. Starting at 0:
   * ts=100 returns false and stores 100. Then ts=250 returns true. Repeating 250, or any ts <= 0,
   * returns false.
   */
  boolean recordKeepAlive(long ts) {
    boolean res = false;
    if (ts > 0 && ts > lastServerKeepAlive) {
      /*
       * server could have rebooted multiple times, and it is easier to
       * track the last one.
       */
      if (lastServerKeepAlive > 0) {
        /*
         * Not reported for the very first keep alive received, when
         * lastServerKeepAlive was initialized to 0.
         */
        res = true;
      }
      // Stored even for the first keep-alive, so that later ones can be compared against it.
      lastServerKeepAlive = ts;
    }
    return res;
  }

  void finishConnect() throws IOException {
    // Calling before connect has created a transport is a caller error.
    if (!hasTransport())
      throw new NotYetConnectedException();

    try {
      assert transport.isConnectionPending();

      // Completes the non-blocking connect. On failure the catch below schedules the backoff and
      // rethrows, leaving the transport for the caller to close.
      transport.finishConnect();
      assert !transport.isConnectionPending();
      assert selectionKey.interestOps() == SelectionKey.OP_CONNECT : selectionKey;

      // Moves from connect interest to read and write, so requests queued during the connect and
      // the keep-alive request get written.
      selectionKey.interestOps(SelectionKey.OP_READ | SelectionKey.OP_WRITE);
      // A new writer per connection ensures no partial buffers from an earlier socket are sent.
      requestWriter = new PendingBuffers();
      sendBlockedSince = 0;
      connectStartTime = 0;
      // Success clears the backoff state, so the next failure starts again at the base delay.
      reconnectAttempts = 0;
      initialConnectOk = true;
      lastUsedTime = Clock.currentTimeMillis();

      // Starts the silence clock at connect time so isServerDead does not count from an earlier
      // connection.
      lastReceiveTime = lastUsedTime;

      connectionEstablishedCounter.increment();

      // Request keep-alive messages from the server with the next write.
      this.keepAlivePending = true;
      if (Logging.isDebug()) {
        Logging.logMessage(Logging.LEVEL_DEBUG, this, "connected from %s to %s", transport.socket().getLocalSocketAddress().toString(),
            getAddressString());
      }
    } catch (CancelledKeyException | IOException e) {
      Logging.logMessage(Logging.LEVEL_INFO, this, "Connection to %s failed: %s", getAddressString(), e.getMessage());
      // Failure pushes reconnectNotBefore forward and clears initialConnectOk before the exception
      // reaches the selector loop.
      scheduleReconnect();
      throw e;
    }
  }

  /**
   * Reads record markers and responses from the channel until no more data
   * is available or the batch time slice is used up.
   */
  void readResponses() throws java.io.IOException {
    // Reading is only valid once a transport exists.
    if (!hasTransport())
      throw new NotYetConnectedException();

    // Reads are skipped while the TLS handshake runs. writeRequests drives the handshake through
    // performHandshake.
    if (transport.needsHandshake()) {
      return;
    }

    // The transport reports whether any application data can be read after handling the readiness
    // event.
    if (!transport.onReadable(selectionKey)) {
      return;
    }

    // Start of the batch time slice checked after each completed response.
    long started = System.currentTimeMillis();
    long responseCount = 0;
    while (true) {
      long count = -1;

      boolean remaining;
      // Two phases per record: fill headerBuffer with the record marker, then scatter-read header,
      // message and optional data into the pooled body buffers.
      if (responseBuffers == null) {
        count = transport.read(headerBuffer);
        remaining = headerBuffer.hasRemaining();
      } else {
        count = transport.readBuffers(responseByteBuffers);
        // A scatter read fills buffers in order, so the record is complete only when the last
        // buffer has no room left.
        remaining = responseByteBuffers[responseByteBuffers.length - 1].hasRemaining();
      }

      boolean partialRead = transport.isPartialRead();

      // End of stream means the server closed the socket. The IOException makes the caller tear
      // the connection down.
      if (count == -1) { // EOF
        if (Logging.isDebug()) {
          Logging.logMessage(Logging.LEVEL_DEBUG, this, "client closed connection (EOF): %s", transport.socket().getRemoteSocketAddress());
        }
        throw new IOException(
            "server (" + transport.socket().getRemoteSocketAddress() + ") closed connection (EOF).");
      }

      bytesRxCounter.add(count);
      bytesReceivedTotal += count;
      lastReceiveTime = Clock.currentTimeMillis();

      // For an incomplete record, reading continues if the transport still holds buffered bytes or
      // the read was not partial. Otherwise it waits for the next readiness event.
      if (remaining) {
        if (transport.hasBufferedData() || !partialRead) {
          continue;
        } else {
          return;
        }
      }
      if (responseBuffers == null) {
        // Rewinds the filled marker so RpcHeader parses it from the start.
        headerBuffer.position(0);
        RpcHeader header = new RpcHeader(headerBuffer);

        int headerLength = header.getHeaderLength();
        int messageLength = header.getMessageLength();
        int dataLength = header.getDataLength();

        // Only version 0 is accepted. Anything else closes the connection.
        if (header.getVersion() != 0) {
          Logging.logMessage(Logging.LEVEL_ERROR, this, "invalid rpc version (%d, %d/%d/%d) " + "received, closing connection to client %s",
              Integer.valueOf(header.getVersion()), Integer.valueOf(headerLength), Integer.valueOf(messageLength), Integer.valueOf(dataLength),
              transport.socket().getRemoteSocketAddress());
          throw new IOException("Invalid RPC version received");

        }

        // A marker with all three lengths zero is a server keep-alive and carries no body.
        // Clearing resets headerBuffer for the next marker.
        if (headerLength == 0 && messageLength == 0 && dataLength == 0) {
          // Server keep alive message received
          assert responseBuffers == null;
          keepAliveReceivedCounter.increment();

          Logging.logMessage(Logging.LEVEL_DEBUG, this, "keep alive received from %s", transport.socket().getRemoteSocketAddress());
          clearResponseBuffers();
          continue;
        }

        // Header length must lie in [1, maxMessageSize), and message and data lengths in [0,
        // maxMessageSize). For example, headerLength 0 with messageLength 5 is rejected here,
        // while a zero header length in a marker whose three lengths are all zero was already
        // handled as a keep-alive above.
        if (headerLength <= 0 || headerLength >= maxMessageSize || messageLength < 0 || messageLength >= maxMessageSize || dataLength < 0
            || dataLength >= maxMessageSize) {
          Logging.logMessage(Logging.LEVEL_ERROR, this, "invalid record marker size (%d, %d/%d/%d) received, "
              + "closing connection to client %s", Integer.valueOf(header.getVersion()), Integer.valueOf(headerLength),
              Integer.valueOf(messageLength), Integer.valueOf(dataLength), transport.socket().getRemoteSocketAddress());
          // Diagnostic only: makes one read attempt and logs the RPC header only if all of it
          // arrived in that read. Errors are logged, the pooled buffer is always freed, and the
          // connection is closed by the exception either way.
          if (headerLength > 0 && headerLength <= maxRecordMarkerSize) {
            ReusableBuffer buf = BufferPool.allocate(headerLength);
            try {
              int len = transport.read(buf.getBuffer());
              bytesRxCounter.add(len);
              bytesReceivedTotal += len;

              if (len == headerLength) {
                buf.flip();
                RPC.RPCHeader hdr = RpcMessage.parseHeader(buf.getBuffer());
                Logging.logMessage(Logging.LEVEL_ERROR, this, "Record with invalid record marker size has RPC header: %s", TextFormat.shortDebugString(hdr));
              }
            } catch (Throwable errRead) {
              Logging.logMessage(Logging.LEVEL_ERROR, this, "Could not read or parse RPC header of length %s sent by %s: %s", headerLength,
                  transport.socket().getRemoteSocketAddress(), errRead);
            } finally {
              BufferPool.free(buf);
            }

          }
          throw new IOException("Invalid record marker size received");
        }

        ReusableBuffer[] buffers;
        // Header and message share one buffer and the data part gets its own. For example, header
        // 20, message 100 and data 0 give one 120-byte buffer, and with data 4096 a second
        // 4096-byte buffer is added.
        if (dataLength > 0) {
          buffers = new ReusableBuffer[2];
          buffers[0] = BufferPool.allocate(headerLength+messageLength);
          buffers[1] = BufferPool.allocate(dataLength);
        } else {
          buffers = new ReusableBuffer[1];
          buffers[0] = BufferPool.allocate(headerLength+messageLength);
        }
        setResponseBuffers(buffers, headerLength);
      } else {
        // Body complete. headerBuffer is cleared so the next loop iteration starts reading a new
        // record marker.
        responsesReceivedTotal++;
        headerBuffer.clear();
        processResponse();
        responseCount++;

        // Stops after the time slice or a partial read, but only when the transport has no
        // buffered data left. Buffered bytes would otherwise stay unread.
        if (!transport.hasBufferedData() && (System.currentTimeMillis() - started > batchTimeSliceMs || partialRead)) {
          iterationsPerReadHistogram.record(responseCount);
          return;
        }
      }
    }
  }

  /**
   * Parses the header of a fully received response and completes the
   * matching request.
   */
  private void processResponse() throws IOException {
    RPC.RPCHeader header = null;
    try {
      // Guards against processing a body whose pooled buffer was already released.
      responseBuffers[0].checkBufferNotFreed();
      assert responseBuffers[0].remaining() == 0;
      // Flips from writing to reading, so remaining() becomes the number of bytes received.
      responseBuffers[0].flip();
      if (responseBuffers.length > 1) {
        responseBuffers[1].checkBufferNotFreed();
        assert responseBuffers[1].remaining() == 0;
        responseBuffers[1].flip();
      }

      // Total of header plus message bytes. It is compared with responseHeaderSize to see whether
      // a message part exists.
      int headerEnd = responseBuffers[0].remaining();
      try {
        final ByteBuffer buffer = responseBuffers[0].getBuffer();
        // Limits the view to the RPC header for parsing, then moves past it. For example, with a
        // 20-byte header and 120 bytes total, the header is bytes 0 to 20 and the message starts
        // at 20.
        buffer.limit(responseHeaderSize);
        header = RpcMessage.parseHeader(buffer);
        responseBuffers[0].position(responseHeaderSize);
      } catch (ErrorResponseException errParse) {
        // A header that fails to parse becomes an IOException, which closes the connection.
        throw new IOException("Corrupt RPC response (invalid checksum)");
      }

      RpcClientRequest req;
      // Interim responses leave the request registered for further responses. A final response
      // removes it. The map is shared with writeRequests, collectTimedOut and closeAndDrain.
      synchronized (this) {
        if (header.getInterimResponse()) {
          req = pendingResponses.get(header.getCallId());
        } else {
          req = pendingResponses.remove(header.getCallId());
        }
      }
      // No matching request, for example one already removed by collectTimedOut: the response is
      // dropped. The finally block still decrements the in-flight gauge for non-interim headers.
      if (req == null) {
        final int callId = header.getCallId();
        if (Logging.isDebug()) {
          Logging.logMessage(Logging.LEVEL_DEBUG, this, "received response for unknown request callId=%d", callId);
        }
        return;
      }

      ReusableBuffer responseData = null;
      // The message view is created only when bytes follow the header, so an empty message is
      // passed as null.
      if (headerEnd > responseHeaderSize) {
        responseData = responseBuffers[0].createViewBuffer(responseHeaderSize, responseBuffers[0].capacity());
      }

      // Comparing the interim flag before and after handling detects a request entering or leaving
      // streaming mode. This keeps the streaming gauge balanced.
      boolean wasInterimResponse = req.isInterimResponse();
      req.handleResponse(header, responseData, responseBuffers.length > 1 ? responseBuffers[1].createViewBuffer() : null);
      boolean isInterimResponse = req.isInterimResponse();

      if (!wasInterimResponse && isInterimResponse) {
        // Request became a streaming RPC. Increment streaming RPC gauge.
        streamingInFlightGauge.increment();
      } else if (wasInterimResponse && !isInterimResponse) {
        // Final response. Decrement streaming RPC gauge;
        streamingInFlightGauge.decrement();
      }
    } catch (IOException errParse) {
      throw new IOException("invalid response received", errParse);
    } finally {
      // Ignore interim responses for decrementing the inflight gauge
      if (header == null || !header.getInterimResponse()) {
        inFlightGauge.decrement();
      }
      // Returns the body buffers to the pool and resets the reader to expect a record marker.
      clearResponseBuffers();
    }
  }

  void writeRequests() throws IOException {
    // Writing is only valid once a transport exists.
    if (!hasTransport())
      throw new NotYetConnectedException();

    if (transport.needsHandshake()) {
      return;
    }

    if (!transport.onReadable(selectionKey)) {
      return;
    }

    long started = System.currentTimeMillis();
    // see javadoc on batchTimeSliceMs
    do {
      // Logs a long-blocked send if needed, then resets. The end of the loop sets it again if
      // bytes are still unsent.
      if (sendBlockedSince > 0) {
        checkSendBlocked();
        sendBlockedSince = 0;
      }

      // The keep-alive request is placed on the writer before requests are gathered, so it goes
      // out ahead of them.
      if (keepAlivePending) {
        requestWriter.setBuffers(KeepAliveMessage.getKeepAliveBuffers());
        keepAlivePending = false;
        if (Logging.isDebug()) {
          Logging.logMessage(Logging.LEVEL_DEBUG, this, "requesting keep-alive messages from server %s", transport.socket().getRemoteSocketAddress());
        }
      }
      Queue<RpcClientRequest> pendingClientRequests;
      // Takes the whole queue under the lock and leaves sendRequest a fresh empty one.
      synchronized (this) {
        if (!sendQueue.isEmpty()) {
          pendingClientRequests = sendQueue;
          sendQueue = new ArrayDeque<>(maxQueueSize);
        } else if (!requestWriter.hasBuffers()) {
          assert (!keepAlivePending);
          HandshakeStatus status = transport.performHandshake();
          if (status == HandshakeStatus.CONNECTION_CLOSED) {
            throw new IOException("server unexpectedly closed connection (EOF)");
          } else if (status == HandshakeStatus.COMPLETE) {
            selectionKey.interestOps(SelectionKey.OP_READ);
            return;
          } else {
            assert (status == HandshakeStatus.INCOMPLETE);
            selectionKey.interestOps(SelectionKey.OP_READ | SelectionKey.OP_WRITE);
            return;
          }
        } else {
          // Only leftover buffers from an earlier partial write remain to be sent.
          pendingClientRequests = emptyQueue;
        }
      }
      // Dequeue and queuing-delay metrics are recorded per request before its bytes are gathered.
      for (RpcClientRequest request : pendingClientRequests) {
        request.dequeue(callbacks.getName());
        scheduler.recordDequeue();
        callbacks.recordQueuingDelay(request.getQueueingNanos());
        request.markSent();
      }

      // Combines the writer's unwritten buffers with the serialized new requests into one gather
      // array.
      ByteBuffer[] buffers = requestWriter.gather(pendingClientRequests);

      buffersPerWriteHistogram.record(buffers.length);

      long count = transport.write(buffers);

      if (count == -1) {
        if (Logging.isInfo()) {
          Logging.logMessage(Logging.LEVEL_INFO, this, "client closed connection (EOF): %s", transport.socket().getRemoteSocketAddress());
        }
        throw new IOException("server unexpectedly closed connection (EOF)");
      }
      bytesTxCounter.add(count);
      bytesSentTotal += count;

      // Returns the requests whose bytes were completely written by this count. Partly written
      // ones stay in the writer.
      List<RpcClientRequest> sent = requestWriter.drainCompleted(count);
      int numSent = sent.size();
      inFlightGauge.add(numSent);
      readyForSendGauge.subtract(numSent);
      sentCounter.add(numSent);
      requestsSentTotal += numSent;

      // Bytes left unwritten mean the socket send buffer is full, so the blocked clock starts.
      if (requestWriter.hasBuffers()) {
        sendBlockedSince = Clock.currentTimeMillis();
      }

      // Requests become visible to response matching only after they were fully written.
      synchronized (this) {
        for (RpcClientRequest r : sent) {
          pendingResponses.put(r.getRequestHeader().getCallId(), r);
        }
        queuedRequestCount -= numSent;
      }
    } while (!requestWriter.hasBuffers() && System.currentTimeMillis() - started <= batchTimeSliceMs);
    // Keeps write interest so remaining or newly queued requests are picked up on the next
    // selection.
    selectionKey.interestOps(SelectionKey.OP_READ | SelectionKey.OP_WRITE);
  }

  long getLastUsedTime() {
    return lastUsedTime;
  }

  /**
   * The server is considered dead only while connected with responses outstanding and silent past
   * the threshold. For example, with a threshold of 10 s, lastReceiveTime 1000 and now 12000:
   * 11000 > 10000, so it returns true.
   */
  boolean isServerDead(long now) {
    if (isSocketConnected()) {
      if (hasPendingResponses()) {
        return now - lastReceiveTime > considerServerDeadAfter.getInMs();
      }
    }
    return false;
  }

  long getConnectStartTime() {
    return connectStartTime;
  }

  synchronized boolean hasPendingResponses() {
    return !pendingResponses.isEmpty();
  }

  synchronized boolean isIdle() {
    // Idle means no outstanding responses, nothing queued and no unwritten writer buffers. A null
    // writer, meaning never connected or closed, counts as empty.
    return pendingResponses.isEmpty() && sendQueue.isEmpty() && (requestWriter == null || !requestWriter.hasBuffers());
  }

  boolean hasTransport() {
    return transport != null;
  }

  boolean isSocketConnected() {
    // True only while a socket exists and reports itself connected.
    return transport != null && transport.socket().isConnected();
  }

  ChannelAction sendRequest(RpcClientRequest request) {
    // Updated before any check, so rejected requests also refresh lastUsedTime.
    touch();
    if (!isAvailable()) {
      request.fail(RPC.ErrorType.DEVICE_NOT_AVAILABLE, "service " + request.getRpcTarget() + " reported as unavailable");
      return null;
    }

    synchronized (this) {
      Integer ops;
      try {
        // A null key means the transport was never registered, or none exists. A cancelled key
        // means the connection is being torn down.
        ops = selectionKey == null ? null : selectionKey.interestOps();
      } catch (CancelledKeyException stale) {
        request.fail(RPC.ErrorType.IO_ERROR, "Request could not be sent, RPC client is being shut down: " + stale.toString());
        return null;
      }

      // The connection is still in its initial phase when there is no key yet or only connect
      // interest is registered.
      boolean initialConnect = (ops == null || ops == SelectionKey.OP_CONNECT);
      // Fails fast during a reconnect after a failure. The request is not queued, but a connect
      // may still be started below.
      if (initialConnect && !initialConnectOk) {
        // A previous connect attempt failed; fail until a reconnect succeeded.
        request.fail(RPC.ErrorType.DEVICE_NOT_AVAILABLE, "not yet reconnected to " + request.getRpcTarget() + " after initial connect attempt failed");
      } else if (queuedRequestCount >= maxQueueSize) {
        // Queue limit reached: the request fails with QUEUE_FULL and is not queued.
        sendQueueFullCounter.increment();
        scheduler.recordQueueFull();
        request.fail(RPC.ErrorType.QUEUE_FULL,
            "Local send queue for service " + request.getRpcTarget() + " is full (" + queuedRequestCount + " requests), likely due to backpressure");
      } else {
        // Accepted: counted in queuedRequestCount and the ready-for-send gauge until written,
        // timed out or failed.
        request.enqueue(connectionName);
        scheduler.recordEnqueue(queuedRequestCount);
        readyForSendGauge.increment();
        queuedRequestCount += 1;
        sendQueue.add(request);
      }

      // Without a socket, connect is attempted. The queue already holds this request, so a connect
      // failure fails it together with the others.
      if (transport == null) {
        return connect(request.getRpcTarget().getAddress());
      }

      // During a pending connect, finishConnect enables write interest later, which flushes the
      // queue.
      if (initialConnect) {
        // if a connect is already in progress, do nothing
        return null;
      }

      // Only read interest registered, meaning write interest was dropped after the handshake: a
      // write action is returned to re-arm writing.
      if (ops.intValue() == SelectionKey.OP_READ && !sendQueue.isEmpty()) {
        // Ask for a write of the queued requests.
        lastReceiveTime = Clock.currentTimeMillis();
        return ChannelAction.write(this);
      }

      return null;
    }
  }

  /**
   * Returns null if no connection attempt was started.
   */
  private synchronized ChannelAction connect(InetSocketAddress rpcTarget) {
    // Requests that cannot be sent are collected here and failed after the queue and counters are
    // updated. fastFails get NETWORK_ERROR and slowFails get IO_ERROR.
    List<RpcClientRequest> fastFails = Lists.newArrayList();
    List<RpcClientRequest> slowFails = Lists.newArrayList();

    assert transport == null;

    // Needs the connection to be available and the backoff window to have passed.
    if (canConnectNow()) {
      if (Logging.isDebug()) {
        Logging.logMessage(Logging.LEVEL_DEBUG, this, "connect to %s", rpcTarget.toString());
      }

      try {
        // Uses the TLS transport only when an SSL context with a built context exists. Otherwise a
        // plain buffering channel is used.
        if (sslContext != null && sslContext.getContext() != null) {
          transport = new SslTransport(SocketChannel.open(), sslContext, sslEnabled, true);
        } else {
          transport = new BufferingChannel(SocketChannel.open());
        }
        // Non-blocking mode is required for the selector. TCP_NODELAY sends small requests without
        // waiting to coalesce them.
        transport.configureBlocking(false);
        transport.socket().setTcpNoDelay(true);
        // -1 keeps the system default. When the OS adjusts the requested size, only a warning is
        // logged.
        if (sendBufferSizeSetting.get()  != -1) {
          transport.socket().setSendBufferSize(sendBufferSizeSetting.get());
          if (transport.socket().getSendBufferSize() != sendBufferSizeSetting.get()) {
            Logging.logMessage(Logging.LEVEL_WARN, this, "could not set socket send buffer size to %d, using default size of %d",
                    sendBufferSizeSetting.get(), transport.socket().getSendBufferSize());
          }
        }
        if (receiveBufferSizeSetting.get() != -1) {
          transport.socket().setReceiveBufferSize(receiveBufferSizeSetting.get());
          if (transport.socket().getReceiveBufferSize() != receiveBufferSizeSetting.get()) {
            Logging.logMessage(Logging.LEVEL_WARN, this, "could not set socket receive buffer size to %d, using default size of %d",
                    receiveBufferSizeSetting.get(), transport.socket().getReceiveBufferSize());
          }
        }

        // Recorded before the connect call. finishConnect and scheduleReconnect reset it to 0.
        connectStartTime = Clock.currentTimeMillis();
        transport.connect(rpcTarget);
        connectionAttemptsCounter.increment();
        if (Logging.isDebug()) {
          Logging.logMessage(8, this, "connection created socket send buffer size: %d socket receive buffer size: %d local bind point: %s",
                  transport.socket().getSendBufferSize(),
                  transport.socket().getReceiveBufferSize(),
                  transport.socket().getLocalAddress());

        }
        // The caller receives a connect action. registerSelector later attaches the transport with
        // connect interest.
        return ChannelAction.connect(this);
      } catch (Throwable e) {
        if (e instanceof UnresolvedAddressException) {
          // The local resolver could not resolve the target address.
          unresolvedAddressCounter.increment();
          Logging.logMessage(Logging.LEVEL_WARN, this, "Could not connect to unresolved address %s (%s). "
            + "Please check your local resolver settings,  and your Examplefs configuration for correct hostnames.", rpcTarget, e.getMessage());
        }
        if (Logging.isDebug()) {
          Logging.logMessage(Logging.LEVEL_DEBUG, this, "cannot contact server %s: %s", getAddressString(), e);
        }
        // Any failure during setup or connect schedules a backoff, fails every queued request and
        // discards the half-built transport.
        scheduleReconnect();
        fastFails = Lists.newArrayList(sendQueue);
        scheduler.recordDequeueBatch(sendQueue.size());
        sendQueue.clear();
        if (transport != null) {
          try {
            transport.close();
          } catch (Throwable t) {
            Logging.logMessage(Logging.LEVEL_INFO, this, "Exception while closing channel: %s", t.getMessage());
          }
        }
        transport = null;
      }
    } else {
      // wait until the reconnect can be done
      slowFails = Lists.newArrayList(sendQueue);
      scheduler.recordDequeueBatch(sendQueue.size());
      sendQueue.clear();

      if (Logging.isDebug()) {
        Logging.logMessage(8, this, "Connection blocked locally (endpoint:%s available:%s)", getAddressString(), available);
      }
    }

    for (RpcClientRequest r : fastFails) {
      r.fail(RPC.ErrorType.NETWORK_ERROR, "server '" + getAddressString() + "' not reachable");
    }
    for (RpcClientRequest r : slowFails) {
      r.fail(RPC.ErrorType.IO_ERROR, String.format("Connection blocked locally (endpoint:%s available:%s)", getAddressString(), available));
    }

    // Failed requests leave both the ready-for-send gauge and queuedRequestCount.
    int queueSize = slowFails.size() + fastFails.size();
    readyForSendGauge.subtract(queueSize);
    queuedRequestCount -= queueSize;

    // Every path that reaches here, whether a failed connect or a blocked one, returns null.
    return null;
  }

  /**
   * Registers the transport with the selector for connect events.
   */
  void registerSelector() throws ClosedChannelException {
    // Attaches this instance to the key so selector handlers can find the connection from the key.
    selectionKey = transport.register(selector, SelectionKey.OP_CONNECT, this);
  }

  synchronized Collection<RpcClientRequest> collectTimedOut(long now) {
    try {
      // Reports a long-blocked send on each timeout scan. Its IOException is ignored here.
      checkSendBlocked();
    } catch (IOException e) {
      // swallow
    }

    oldestRequestTimeScratch = 0;

    LinkedList<RpcClientRequest> timedOut = new LinkedList<>();
    // Scans queued requests first, then written ones awaiting responses. Only the queued ones
    // reduce queuedRequestCount and the ready-for-send gauge.
    int timedOutQueued = moveTimedOut(now, requestTimeoutMs, sendQueue, timedOut);
    scheduler.recordDequeueBatch(timedOutQueued);
    queuedRequestCount -= timedOutQueued;
    // Timed-out written requests are removed from pendingResponses and subtracted from the
    // in-flight gauge.
    int timedOutPending = moveTimedOut(now, requestTimeoutMs, pendingResponses.values(), timedOut);

    timeoutsCounter.add(timedOutQueued + timedOutPending);
    readyForSendGauge.subtract(timedOutQueued);
    inFlightGauge.subtract(timedOutPending);

    oldestRequestTime = oldestRequestTimeScratch;

    return timedOut;
  }

  /**
   * Moves expired requests from source to target through the iterator, so the caller's collection
   * shrinks in place. The return value is how many were moved.
   */
  private int moveTimedOut(long now, long timeout, Collection<RpcClientRequest> source, Collection<RpcClientRequest> target) {
    int timeouts = 0;
    Iterator<RpcClientRequest> i = source.iterator();

    while (i.hasNext()) {
      RpcClientRequest clientRequest = i.next();
      // Streaming requests that already received an interim response, and requests marked as
      // having no timeout, are never timed out here.
      if (clientRequest.isInterimResponse() || clientRequest.hasNoTimeout()) {
        // Streaming RPCs and RPCs without timeout are skipped.
        continue;
      }
      if (clientRequest.getStartMillis() < oldestRequestTimeScratch) {
        oldestRequestTimeScratch = clientRequest.getStartMillis();
      }
      // A per-request timeout overrides the connection default. For example, start 1000 with
      // timeout 5000 times out at now 6001, but not at 6000, because the comparison is strict.
      long effectiveTimeout = clientRequest.hasTimeout() ? clientRequest.getTimeout() : timeout;
      if (clientRequest.getStartMillis() + effectiveTimeout < now) {
        target.add(clientRequest);
        i.remove();
        // Dequeue is recorded for each moved request, whether it came from the send queue or the
        // pending map.
        clientRequest.dequeue(connectionName);
        timeouts += 1;
      }
    }
    return timeouts;
  }

  /**
   * Returns all active RPCs on this client, which are waiting for reply,
   * currently being sent or waiting on the send queue,
   * then closes this connection.
   */
  synchronized Collection<RpcClientRequest> closeAndDrain() {
    if (Logging.isDebug()) {
      Logging.logMessage(Logging.LEVEL_DEBUG, this, "closing connection to %s", getAddressString());
    }

    // Socket teardown happens only if a transport exists. Requests are drained either way.
    if (transport != null) {
      Logging.logMessage(Logging.LEVEL_DEBUG, this, "Closing connection %s to %s, %d sent, %d responses, %d tx, %d rx, connection [%s] channel [%s]  [%s]",
          transport.socket() != null ? transport.socket().getLocalSocketAddress() : "-",
          transport.socket() != null ? transport.socket().getRemoteSocketAddress() : "-", requestsSentTotal, responsesReceivedTotal, bytesSentTotal,
          bytesReceivedTotal, describeSocket(), transport.toString(), transport.getSecurity().toString());

      try {
        // Logs a long-blocked send one last time before closing. Its IOException is ignored.
        checkSendBlocked();
      } catch (IOException e) {
        // swallow
      }

      if (selectionKey != null) {
        try {
          // Cancelling first removes the channel from the selector before the close.
          selectionKey.cancel();
        } catch (Throwable t) {
          Logging.logMessage(Logging.LEVEL_INFO, this, "Exception while canceling key: %s", t.getMessage());
        } finally {
          selectionKey = null; // ensure consistency in face of failure
        }
      }
      try {
        transport.close();
      } catch (Throwable t) {
        Logging.logMessage(Logging.LEVEL_INFO, this, "Exception while closing channel: %s", t.getMessage());
      } finally {
        // Cleared even if close throws, so hasTransport becomes false and a later sendRequest can
        // reconnect.
        transport = null; // ensure consistency in face of failure
      }
    }

    // Collects written-but-unanswered, still-queued and partly written requests for the caller to
    // fail.
    Collection<RpcClientRequest> allActiveCalls = new LinkedList<>(pendingResponses.values());
    allActiveCalls.addAll(sendQueue);
    // Resets the count, since every counted request is handed back in allActiveCalls.
    queuedRequestCount = 0;

    if (requestWriter != null) {
      Collection<RpcClientRequest> pendingRequests = requestWriter.getPending();
      allActiveCalls.addAll(pendingRequests);
      // Partly written requests were never counted as in flight, so only the ready-for-send gauge
      // is adjusted for them.
      readyForSendGauge.subtract(pendingRequests.size());
    }

    // Clears per-connection state. finishConnect creates a new writer on the next connection.
    requestWriter = null;
    connectStartTime = 0;
    lastServerKeepAlive = 0;
    sendBlockedSince = 0;
    inFlightGauge.subtract(pendingResponses.size());
    readyForSendGauge.subtract(sendQueue.size());

    pendingResponses.clear();
    scheduler.recordDequeueBatch(sendQueue.size());
    sendQueue.clear();
    // Releases any half-received response buffers back to the pool.
    clearResponseBuffers();

    return allActiveCalls;
  }

  private void clearResponseBuffers() {
    // Always resets the marker buffer. Body buffers are released only if a response was in
    // progress.
    headerBuffer.clear();
    if (responseBuffers != null) {
      for (ReusableBuffer buffer : responseBuffers) {
        BufferPool.free(buffer);
      }
      responseBuffers = null;
      responseByteBuffers = null;
      responseHeaderSize = -1;
    }
  }

  private void touch() {
    this.lastUsedTime = Clock.currentTimeMillis();
  }

  long scheduleReconnect() {
    // Each call extends the backoff, and clearing initialConnectOk makes sendRequest reject
    // requests until a connect succeeds.
    connectionRetryCounter.increment();
    connectStartTime = 0;
    initialConnectOk = false;
    reconnectAttempts += 1;
    // Delay is 500 * 2^attempts, capped at 60000. Attempts 1, 2, 3 wait 1000, 2000 and 4000 ms,
    // and from attempt 7 on every wait is 60000 ms.
    long timeoutMs = Math.min(Math.round(initialReconnectDelayMs * Math.pow(2, reconnectAttempts)), maxReconnectDelayMs);
    if (Logging.isDebug()) {
      Logging.logMessage(Logging.LEVEL_DEBUG, this, "next reconnect possible after %d s, attempt = %d", timeoutMs / 1000, reconnectAttempts);
    }
    // Connects are refused until this absolute time is strictly passed.
    reconnectNotBefore = Clock.currentTimeMillis() + timeoutMs;
    return timeoutMs;
  }

  private boolean canConnectNow() {
    // The comparison is strict, so a connect exactly at reconnectNotBefore is still refused.
    return available && (reconnectNotBefore < Clock.currentTimeMillis());
  }

  private void setResponseBuffers(ReusableBuffer[] responseBuffers, int responseHeaderSize) {
    // Sets the body buffers for a new response. The assertion directs resets to
    // clearResponseBuffers instead.
    assert responseBuffers != null : "Use clearResponseBuffers() instead.";
    this.responseBuffers = responseBuffers;
    this.responseHeaderSize = responseHeaderSize;
    // Caches the raw ByteBuffers once, so each scatter read can use them without rebuilding the
    // array.
    responseByteBuffers = new ByteBuffer[responseBuffers.length];
    for (int i = 0; i < responseBuffers.length; i++) {
      responseByteBuffers[i] = responseBuffers[i].getBuffer();
      assert (responseByteBuffers[i] != null);
    }
  }

  /**
   * Multi-line debug dump, synchronized so the pending map and queue are not changed while they
   * are listed.
   */
  @Override
  public synchronized String toString() {
    StringBuilder b = new StringBuilder();
    b.append("Socket: " + describeSocket() + "\n");
    if (transport != null) {
      b.append(transport.getSecurity() + "\n");
    }
    b.append("Available: " + available + "\n");
    long now = System.currentTimeMillis();
    b.append(requestsSentTotal + " requests sent (" + bytesSentTotal + " bytes), " + "send in progress: " + requestWriter + "\n");
    b.append(responsesReceivedTotal + " responses received (" + bytesReceivedTotal + " bytes), " + "receive in progress: "
        + (responseBuffers != null) + "\n");
    // Oldest request age is shown only once a scan has published a positive time.
    long oldestReq = now - oldestRequestTime;
    if (oldestRequestTime > 0 && oldestReq > 0) {
      b.append("Oldest request age: " + oldestReq + " ms\n");
    }
    // Blocked duration is shown only while sendBlockedSince is set.
    long blocked = now - sendBlockedSince;
    if (sendBlockedSince > 0 && blocked > 0) {
      b.append("Socket send blocked for " + blocked + " ms\n");
    }

    b.append("\nRequests awaiting response:\n");
    for (Map.Entry<Integer, RpcClientRequest> e : pendingResponses.entrySet()) {
      long ago = (now - e.getValue().getStartMillis()) / 1000;
      b.append(TextFormat.shortDebugString(e.getValue().getRequestHeader()) + " " + new Date(e.getValue().getStartMillis()) + " (" + ago + "s ago)"
          + (e.getValue().isInterimResponse() ? " (streaming RPC)" : ""));
      b.append("\n");
    }
    if (pendingResponses.isEmpty()) {
      b.append("none");
    }

    b.append("\nRequests to be sent:\n");
    for (RpcClientRequest r : sendQueue) {
      long ago = (now - r.getStartMillis()) / 1000;
      b.append(TextFormat.shortDebugString(r.getRequestHeader()) + "/" + new Date(r.getStartMillis()) + " (" + ago + "s ago)");
      b.append("\n");
    }
    if (sendQueue.isEmpty()) {
      b.append("none");
    }

    b.append("\n\n");

    return b.toString();
  }

  /**
   * Short counts of queued and awaiting-response requests, read under the monitor.
   */
  synchronized String getStatusSummary() {
    StringBuilder ret = new StringBuilder();
    ret.append("requests to send: " + sendQueue.size());
    ret.append(", waiting for response: " + pendingResponses.size());
    return ret.toString();
  }

  /**
   * Reads the key's interest ops. A cancelled key raises CancelledKeyException, reported as
   * closed.
   */
  String describeSocket() {
    try {
      if (transport == null) {
        return "no socket";
      } else {
        Socket socket = transport.socket();
        int localPort = socket.getLocalPort();
        // Copied into a local so the null check and the interestOps call use the same key.
        SelectionKey key = selectionKey;
        return "port=" + localPort + ", select=" + (key == null ? "null" : key.interestOps());
      }
    } catch (CancelledKeyException e) {
      return "closed";
    }
  }

  long getOldestRequestTime() {
    return oldestRequestTime;
  }

  InetSocketAddress getAddress() {
    return address;
  }

  /**
   * Falls back to "unknown" if formatting the address throws.
   */
  String getAddressString() {
    String addressString = "unknown";
    try {
      addressString = address.toString();
    } catch (Exception e) {
      // ignore
    }
    return addressString;
  }

  /**
   * Only counts and logs. It never stops or closes anything. The IOException comes from asking the
   * channel for its addresses. collectTimedOut and closeAndDrain ignore it, while writeRequests
   * lets it propagate.
   */
  private void checkSendBlocked() throws IOException {
    if (sendBlockedSince == 0 || transport == null) {
      return;
    }

    long blockedDuration = Clock.currentTimeMillis() - sendBlockedSince;
    // Counted and logged only after the blocked duration exceeds blockedConnectionsWarnAfter.
    // Shorter blocks are ignored.
    if (blockedDuration > blockedConnectionsWarnAfter.getInMs()) {
      connectionBlockedCounter.increment();
    	synchronized (this) {
    		Logging.logMessage(Logging.LEVEL_DEBUG, this,
    				"Connection from %s to %s has been blocked for %d ms (send queue size: %d, sent waiting for response: %d," + " request being sent: %s)",
    				transport.getChannel().getLocalAddress(), transport.getChannel().getRemoteAddress(), blockedDuration, sendQueue.size(), pendingResponses.size(),
    				requestWriter);
    	}
    }
  }

  /**
   * Returns the selection key for this connection. Returns null if the
   * connection is not open.
   */
  SelectionKey getSelectionKey() {
    return selectionKey;
  }
}
