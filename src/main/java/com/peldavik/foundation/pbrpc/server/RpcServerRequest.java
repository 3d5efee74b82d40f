package com.peldavik.foundation.pbrpc.server;

import com.peldavik.proto.RPC;
import com.google.common.base.Preconditions;
import com.google.protobuf.ByteString;
import com.google.protobuf.Message;
import com.google.protobuf.TextFormat;
import com.peldavik.authorization.ClientIdentity;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.buffer.BufferPool;
import com.peldavik.foundation.buffer.ReusableBuffer;
import com.peldavik.foundation.concurrent.Abortable;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.foundation.concurrent.ExecutionContext;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.foundation.pbrpc.message.RpcMessage;
import com.peldavik.monitoring.metrics.RpcStatsMetric;
import com.peldavik.proto.RPC.ErrorType;
import com.peldavik.proto.RPC.MessageType;
import com.peldavik.proto.RPC.POSIXErrno;
import com.peldavik.proto.RPC.RPCHeader;
import com.peldavik.proto.RPC.RPCHeader.ErrorResponse;
import com.peldavik.proto.RPC.UserCredentials;
import com.peldavik.rpc.CancelHandle;
import com.peldavik.rpc.ErrorResponses;
import com.peldavik.rpc.RpcContext;
import com.peldavik.rpc.Settings;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;

import lombok.SneakyThrows;

public class RpcServerRequest extends ExecutionContext implements
    RpcContext, Abortable {
  private static final RpcStatsMetric stats = new RpcStatsMetric("/rpc",
      "rpc server stats");

  /**
   * The incoming request message headers. The field will only be set after
   * the request is parsed, so before parsing it is null.
   */
  private RPC.RPCHeader header;

  private volatile String poolName;
  private volatile String executorName;
  private volatile boolean rejected;

  /**
   * The incoming request message, set after parsing the incoming buffers. If
   * request parsing fails, the field will not be set.
   */
  private Message requestMessage;

  /**
   * The sent response message. The field will be set once the sent is
   * enqueued in the send queue, i.e. before it is really send on the wire.
   */
  private RpcServerResponse sentResponse;

  /**
   * The RRPC connection this request was received on.
   */
  private final RpcConnectionBase connection;

  /**
   * Time when this request was received, taken from the connection, in
   * nanoseconds.
   */
  private final long startTime;

  /** All time spent in various processing steps */
  private final RequestTimings timings;

  /** The size of the request attachment data. */
  private int requestDataSize;

  /**
   * Set based on System.nanoTime in startProcessing() and reset to zero in
   * finishProcessing().
   */
  private long processStartNanos;

  /**
   * Application-level value attached to this request.
   */
  private Object attached;

  /**
   * Handle set once via setCallback(); notified with the total duration when
   * the request is finished.
   */
  CancelHandle cancelHandle;

  /**
   * Whether a response has already been marked as sent. Set by
   * markResponded().
   */
  private boolean responded;

  /**
   * Whether the response was sent out properly with no socket error.
   */
  private boolean sentOk;

  /** Request payload and attachment buffers. */
  private ReusableBuffer payload;
  private ReusableBuffer attachment;

  public RpcServerRequest(RpcConnectionBase connection,
                          long requestTimestampNanos) {
    super(connection);
    this.connection = connection;
    startTime = requestTimestampNanos;
    timings = new RequestTimings();

    // The read duration is the gap between the context's creation time and the timestamp the
    // connection took when the request arrived; it is the only socket-read time recorded for the
    // request.
    final long requestReadDuration = getRequestTimestamp() - startTime;
    timings.addNanos(LayoutMismatchType.SOCKET_READ,
        requestReadDuration);
  }

  @Override
  protected String getName() {
    return "RPCServerRequest";
  }

  /**
   * Takes ownership of the buffers. Parses the headers from buffer[0] up to
   * headerLength. The payload is a view on the rest of buffer[0] and can be
   * null, the attachment is buffer[1] if present, else null.
   *
   * @param bufferns the received buffers, one or two
   * @param headerLength length of the header in the first buffer
   */
  public void parseRequestBuffers(ReusableBuffer[] bufferns, int headerLength)
      throws IOException {
    // Only one or two buffers are accepted: the first holds header and payload, the optional
    // second is the attachment.
    assert bufferns.length == 1 || bufferns.length == 2 : bufferns.length;
    ReusableBuffer mainBuffer = bufferns[0];
    assert headerLength <= mainBuffer.limit();

    // Split existing buffer into two sub-views for object reuse.
    if (headerLength == mainBuffer.limit()) {
      payload = null;
    } else {
      payload = mainBuffer.createViewBuffer(headerLength, mainBuffer.limit());
    }

    attachment = bufferns.length == 2 ? bufferns[1] : null;
    requestDataSize = (attachment == null) ? 0 : attachment.limit();

    try {
      ByteBuffer mainBB = mainBuffer.getBuffer();
      // Limiting the first buffer to headerLength keeps the header parser from reading into the
      // payload bytes.
      mainBB.limit(headerLength);
      header = RpcMessage.parseHeader(mainBB);

      // Set timings info
      timings.setIds(header.getRequestHeader().getInterfaceId(),
          header.getRequestHeader().getProcId());
    } catch (ErrorResponseException ex) {
      Logging.logMessage(Logging.LEVEL_ERROR, this,
          "Received corrupt RPC from %s: %s",
          connection.getRemoteAddress(), ex);
      // On a corrupt header the first buffer is freed here, while the payload view and
      // attachment already belong to this request.
      BufferPool.free(bufferns[0]);
      throw new IOException("Received request with corrupt RPC header");
    }
    // Has already set the payload/attachment views before.
    BufferPool.free(bufferns[0]);

    // Priority comes from the parsed header, so it can only be set after parsing succeeds.
    setPriority(header.getRequestHeader().getPriority());
  }

  /**
   * Parses headerBuffer and frees it, keeps payload and attachment.
   * @param headerBuffer
   * @param payload
   */
  public void parseRequestBuffer(ReusableBuffer headerBuffer,
                                 ReusableBuffer payload,
                                 ReusableBuffer attachment)
      throws IOException {
    this.payload = payload;
    this.attachment = attachment;
    this.requestDataSize = (attachment == null) ? 0 : attachment.limit();

    try {
      ByteBuffer headerBB = headerBuffer.getBuffer();
      header = RpcMessage.parseHeader(headerBB);

      // Set timings info
      timings.setIds(header.getRequestHeader().getInterfaceId(),
          header.getRequestHeader().getProcId());
    } catch (ErrorResponseException ex) {
      // The header buffer is freed on the error path too, because the IOException leaves this
      // method before the free further down.
      BufferPool.free(headerBuffer);

      Logging.logMessage(Logging.LEVEL_ERROR, this,
          "Received corrupt RPC from %s: %s",
          connection.getRemoteAddress(), ex);
      throw new IOException("Received request with corrupt RPC header: " +
          ex.getMessage());
    }

    setPriority(header.getRequestHeader().getPriority());
    // Payload and attachment are kept for the handler; only the header buffer is released once
    // parsing is done.
    BufferPool.free(headerBuffer);
  }

  /**
   * Return the parsed request message header.
   *
   * @return Header of the request.
   */
  public RPC.RPCHeader getHeader() {
    return this.header;
  }

  public ReusableBuffer getPayload() {
    return this.payload;
  }

  public ReusableBuffer getAttachmentBuffer() {
    return this.attachment;
  }

  /**
   * Both fields are set to null after freeing so that a second call passes null to BufferPool.free
   * and not a buffer that is already freed.
   */
  public void freeBuffers() {
    BufferPool.free(payload);
    BufferPool.free(attachment);
    payload = null;
    attachment = null;
  }

  /**
   * Sends an error response to the client.
   */
  @Override
  public void sendError(RPC.ErrorType errorType, RPC.POSIXErrno posixErrno,
                        String errorMessage, String debugInfo) {
    sendErrorResponse(RPC.RPCHeader.ErrorResponse.newBuilder()
        .setErrorType(errorType)
        .setPosixErrno(posixErrno)
        .setErrorMessage(errorMessage)
        .setDebugInfo(debugInfo)
        .build());
  }

  @Override
  public void sendError(RPC.ErrorType errorType, RPC.POSIXErrno posixErrno,
                        String errorMessage) {
    sendErrorResponse(RPC.RPCHeader.ErrorResponse.newBuilder()
        .setErrorType(errorType)
        .setPosixErrno(posixErrno)
        .setErrorMessage(errorMessage)
        .build());
  }

  @Override
  public void setRpcTarget(String target) {
    // A redirect is sent as an error response with errno POSIX_ERROR_NONE and the target in the
    // redirect field.
    sendErrorResponse(RPC.RPCHeader.ErrorResponse.newBuilder()
        .setErrorType(RPC.ErrorType.REDIRECT)
        .setPosixErrno(RPC.POSIXErrno.POSIX_ERROR_NONE)
        .setRedirectTarget(target)
        .build());
  }

  @Override
  public void sendErrorResponse(RPC.RPCHeader.ErrorResponse errorResponse) {
    RPC.RPCHeader header = getHeader();

    RPC.RPCHeader.Builder headerBuilder = RPC.RPCHeader.newBuilder()
        .setCallId(header.getCallId());
    headerBuilder.setMessageType(RPC.MessageType.RPC_RESPONSE_ERROR)
        .setErrorResponse(errorResponse);

    // Stats are recorded before dispatch, so a response that later fails to dispatch is counted
    // anyway.
    stats.record(this.header, headerBuilder.build());

    RpcServerResponse response = new RpcServerResponse(headerBuilder.build(),
        null, null, this);
    boolean success;
    try {
      success = dispatchResponse(response);
    } catch (IOException e) {
      Logging.logError(Logging.LEVEL_ERROR, this, e);
      // If dispatch throws, the response is never recorded as sent, so a later response can still
      // be recorded for this request.
      return;
    }
    try {
      setSentResponse(response, success);
    } catch (IOException e) {
      // A duplicate send is only logged here; setSentResponse keeps the first response recorded.
      Logging.logMessage(Logging.LEVEL_INFO, this, e.getMessage());
    }
  }

  @Override
  public void sendResponse(Message responseObject, List attachmentRaw) {
    RPC.RPCHeader header = getHeader();

    // normal response
    RPC.RPCHeader.Builder headerBuilder = RPC.RPCHeader.newBuilder()
        .setCallId(header.getCallId());
    headerBuilder.setMessageType(RPC.MessageType.RPC_RESPONSE_SUCCESS);

    stats.record(this.header, headerBuilder.build());

    RpcServerResponse response = new RpcServerResponse(headerBuilder.build(),
        responseObject, attachmentRaw, this);
    try {
      // TODO: set the result in the caller instead?
      setSentResponse(response, dispatchResponse(response));
    } catch (IOException e) {
      Logging.logMessage(Logging.LEVEL_INFO, this,
          "Could not serialize response for request %s: %s",
          this.toString(), e.getMessage());
      // If serialization or recording fails, an error response is sent in place of the success
      // response.
      sendErrorResponse(ErrorResponses.invalidArguments(
          "Error during response serialization: " + e.getMessage()));
    }

    // endExecution runs on every path, including after the error fallback.
    endExecution();
  }

  /**
   * Sends an interim response; the callback is told whether it was sent.
   */
  @Override
  public void sendResponseWithTrace(Message responseObject, List attachmentRaw,
                                  Callback callback) throws IOException {
    RPC.RPCHeader header = getHeader();

    RPC.RPCHeader interimHeader = RPC.RPCHeader.newBuilder()
        .setCallId(header.getCallId())
        .setInterimResponse(true)
        .setMessageType(RPC.MessageType.RPC_RESPONSE_SUCCESS)
        .build();

    RpcServerResponse response = new RpcServerResponse(interimHeader,
        responseObject, attachmentRaw, this);
    response.setCallback(callback);
    // Interim responses are not passed to setSentResponse, so they never block the final response.
    dispatchResponse(response);
  }

  private boolean dispatchResponse(RpcServerResponse response)
      throws IOException {
    try {
      // Request buffers are released before each response is dispatched, and this includes interim
      // responses; handlers must not read payload or attachment after responding.
      freeBuffers();
    } catch (AssertionError e) {
      // Log and continue with dispatching the response.
      if (Logging.isInfo()) {
        Logging.logMessage(Logging.LEVEL_INFO, this,
            "Caught an AssertionError while trying to free buffers:", e);
        Logging.logError(Logging.LEVEL_INFO, this, e);
      }
    }
    // The return value says whether the connection accepted the response; it is stored as sentOk.
    return getConnection().isAllowed(response);
  }

  /**
   * Returns the associated RRPC connection for this request.
   *
   * @return Rpc connection for this request.
   */
  public RpcConnectionBase getConnection() {
    return connection;
  }

  /** A request is aborted with its connection. */
  @Override
  public boolean isAbortRequested() {
    return connection.isAbortRequested();
  }

  @Override
  public String toString() {
    RPC.RPCHeader header = getHeader();
    String requestDetails = "";
    // Only request messages carry proc and interface ids worth printing.
    if (header.getMessageType() == com.peldavik.proto.RPC.MessageType.RPC_REQUEST) {
      requestDetails = ";proc=" + header.getRequestHeader().getProcId()
          + ";if=" + header.getRequestHeader().getInterfaceId();
    }
    return super.toString() + "[" + "callid=" + header.getCallId() + ";type="
        + header.getMessageType() + requestDetails
        + (poolName != null ? ";pool=" + poolName : "")
        + (executorName != null ? ";executor=" + executorName : "")
        + (rejected ? ";rejected" : "") + "]";
  }

  /**
   * Checks whether an response has already been sent out and throws an
   * exception if so. Otherwise sets it. Allows to check the response details
   * even after it has been sent out.
   *
   * @param sentResponse the response being sent
   * @param success whether dispatching the response succeeded
   */
  synchronized private void setSentResponse(RpcServerResponse sentResponse, boolean success)
      throws IOException {
    if (this.sentResponse != null) {
      throw new IOException("Response already sent: sent response: "
          + TextFormat.shortDebugString(this.sentResponse.getRpcHeader()) + ", duplicate response: "
          + TextFormat.shortDebugString(sentResponse.getRpcHeader()));
    }
    this.sentResponse = sentResponse;
    this.sentOk = success;
  }

  synchronized public RpcServerResponse getSentResponse() {
    return sentResponse;
  }

  synchronized public boolean isSentOk() {
    return sentOk;
  }

  /**
   * For recording of parsed incoming messages
   */

  synchronized public Message getRequestMessage() {
    return requestMessage;
  }

  synchronized public void setRequestMessage(Message requestMessage) {
    this.requestMessage = requestMessage;
  }
  
  /**
   * Get delegation credentials from the request header, else null.
   */
  @Override
  public RPC.UserCredentials getDelegationCredentials() {
    if (header.getRequestHeader().hasDelegationCredentials())
      return header.getRequestHeader().getDelegationCredentials();
    return null;
  }

  /**
   * @return Request times for this request.
   */
  public RequestTimings getTimings() {
    return timings;
  }

  @Override
  @SneakyThrows
  public ClientIdentity getClientIdentity() {
    try {
      return connection.getClientIdentity();
    } catch (IOException ex) {
      throw new ErrorResponseException(RPC.ErrorType.NETWORK_ERROR,
          "RPC: could not determine connection identity: " + ex.getMessage());
    }
  }

  @Override
  public String getRpcTarget() {
    return header.getRequestHeader().getRpcTarget();
  }

  @Override
  public ByteString getRpcTargetBytes() {
    return header.getRequestHeader().getRpcTargetBytes();
  }

  int getRequestDataSize() {
    return this.requestDataSize;
  }

  /**
   * @return 0 unless the rpc header gives an estimate on the
   * used data size for the response.
   */
  long getEstimatedResponseDataSize() {
    return header.getRequestHeader().hasEstimatedResponseDataSizeBytes() ?
        header.getRequestHeader().getEstimatedResponseDataSizeBytes() : 0;
  }

  public long getTotalDataSize() {
    return getRequestDataSize() + getEstimatedResponseDataSize();
  }

  /** The worker pool that takes the request. */
  public void setPoolName(String poolName) {
    this.poolName = poolName;
  }

  /** The worker thread that runs the request. */
  public void setExecutorName(String executorName) {
    this.executorName = executorName;
  }

  /** The pool's queue was full; the request is answered with QUEUE_FULL. */
  public void markRejected() {
    rejected = true;
  }

  public boolean isRejected() {
    return rejected;
  }

  /**
   * Must be called when starting the actual processing of this request. After
   * processing is finished, finishProcessing() must be called.
   */
  public void startProcessing() {
    assert processStartNanos == 0;
    // Zero is used as the "not started" marker, so the asserts catch calls that are not properly
    // paired.
    processStartNanos = System.nanoTime();
  }

  /**
   * Will return the duration from start to end between
   * startProcessing()->finishProcessing() and reset the start time.
   */
  public long finishProcessing() {
    assert processStartNanos != 0;

    long duration = System.nanoTime() - processStartNanos;
    processStartNanos = 0;
    return duration;
  }

  /**
   * This completes the request and records its timings.
   *
   * @param writeDuration How long (nanoseconds) it took to write the
   * response to the connection.
   */
  public void finishRequest(long writeDuration) {
    long end = System.nanoTime();
    timings.addNanos(LayoutMismatchType.SOCKET_WRITE, writeDuration);
    // The total runs from the connection timestamp startTime, not from the creation of this
    // context.
    timings.addNanos(LayoutMismatchType.TOTAL, end - startTime);
    timings.finish(startTime, end);

    if (cancelHandle != null) {
      cancelHandle.complete(end - startTime);
    }
  }

  /** return the creation nanos of this request */
  @Override
  public long getRequestTimestamp() {
    return this.getCreationNanos();
  }

  @Override
  public long getRequestId() {
    // Without a request id in the header this throws IllegalArgumentException.
    Preconditions.checkArgument(header.getRequestHeader().hasRequestId(),
        "Client uses obsolete protocol, please update to more recent version");
    return header.getRequestHeader().getRequestId();
  }

  /**
   * used to track Calls
   */
  @Override
  public void setCallback(CancelHandle handle) {
    /** only allow once */
    if (cancelHandle == null) {
      cancelHandle = handle;
    } else {
      /**
       * a handle is already set, cancel the new one
       */
      handle.cancel();
    }
  }

  @Override
  public void setSessionToken(byte[] sessionId) {
    Settings.setSessionToken(header, sessionId);
  }

  /**
   * Returns whether a response had already been marked, and marks it in the same call. This is not
   * synchronized.
   */
  public boolean markResponded() {
    boolean hasResponded = responded;
    responded = true;
    return hasResponded;
  }

  @Override
  public void setAttachment(Object obj) {
    // The attachment is stored on the connection, so it is shared by all requests on that
    // connection; per-request data goes in setAttached.
    this.connection.setState(obj);
  }

  @Override
  public Object getAttachment() {
    return this.connection.getState();
  }

  public Object getAttached() {
    return attached;
  }

  public void setAttached(Object attached) {
    this.attached = attached;
  }
}
