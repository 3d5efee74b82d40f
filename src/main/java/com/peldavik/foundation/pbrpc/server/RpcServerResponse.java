/*
 * Carries the reply to one RpcServerRequest: the header, an optional message and data buffers,
 * plus the buffers made by serializing them. The sending side calls onEnqueued to stamp the send
 * start, then complete with the outcome. complete tells the optional callback and, for final
 * responses only, reports the write time to the request with finishRequest and then tells the
 * completion listener. release frees the serialized buffers, or the unserialized data if
 * serialization never ran.
 */
package com.peldavik.foundation.pbrpc.server;

import com.peldavik.proto.RPC;
import com.google.protobuf.Message;
import com.peldavik.foundation.buffer.BufferPool;
import com.peldavik.foundation.buffer.BufferPoolBackend;
import com.peldavik.foundation.buffer.ReusableBuffer;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.foundation.concurrent.ExecutionContext;
import com.peldavik.foundation.pbrpc.message.RpcMessage;
import com.peldavik.proto.RPC.RPCHeader;
import com.peldavik.rpc.admission.OutgoingMessage;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;

/**
 * Response to an RpcServerRequest.
 */
public class RpcServerResponse extends RpcMessage implements
    OutgoingMessage {
  /**
   * The unique id of the response is equal to the request call id.
   */
  private final int callId;

  /**
   * Whether this is an interim response.
   */
  private final boolean interim;

  /**
   * Stays null until serialize or serializeWith runs; getBufferCount and checkBuffers need it set.
   */
  private ReusableBuffer[] buffers;

  private final RpcServerRequest request;

  /** To be called when the result is sent (at that point we know whether it
   * was sent successfully). */
  private Callback callback;

  /**
   * Time (System.nanoTime()) when the response was enqueued for sending.
   */
  private long startNanos;

  public RpcServerResponse(RPC.RPCHeader header, Message message,
      List dataBuffers, RpcServerRequest request) {
    super(header, message, dataBuffers);

    callId = header.getCallId();
    // Interim responses count as control messages and never finish the request.
    interim = header.getInterimResponse();
    this.request = request;
  }

  @Override
  protected String getName() {
    return "RPCServerResponse";
  }

  public void serialize() {
    // Serializes with a null backend.
    buffers = serialize((BufferPoolBackend) null);
  }

  public void serializeWith(BufferPoolBackend bufferPool) throws IOException {
    buffers = serialize(bufferPool);
  }

  @Override
  public ByteBuffer[] getByteBuffers() {
    return ReusableBuffer.packBuffers(buffers);
  }

  public ReusableBuffer[] getBuffers() {
    return buffers;
  }

  @Override
  public int getBufferCount() {
    return buffers.length;
  }

  @Override
  public void release() {
    // Each slot is nulled before the array itself, so a second release finds buffers null and goes
    // to freeData instead.
    if (buffers != null) {
      for (int i = 0; i < buffers.length; i++) {
        BufferPool.free(buffers[i]);
        buffers[i] = null;
      }
      buffers = null;
    } else {
      freeData();
    }
  }

  @Override
  public String toString() {
    return getClass().getCanonicalName() + ": callid=" + callId;
  }

  @Override
  public void checkBuffers() {
    for (ReusableBuffer buffer: buffers) {
      buffer.checkBufferNotFreed();
    }
  }

  public void setCallback(Callback callback) {
    this.callback = callback;
  }

  /** Told once the whole response is written (after the request is finished); none by default. */
  interface CompletionListener {
    void onComplete();
  }

  private CompletionListener completionListener;

  CompletionListener getCompletionListener() {
    return completionListener;
  }

  @Override
  public void complete(boolean success) {
    if (callback != null) {
      if (success) {
        callback.onSuccess(null);
      } else {
        callback.onFailure(null);
      }
    }

    // No request completion for interim responses.
    if (interim) {
      return;
    }

    // The duration is measured from onEnqueued, so it covers queueing and writing after enqueue.
    request.finishRequest(System.nanoTime() - startNanos);
    if (getCompletionListener() != null) {
      getCompletionListener().onComplete();
    }
  }

  @Override
  public void onEnqueued() {
    this.startNanos = System.nanoTime();
  }

  public long getStartNanos() {
    return this.startNanos;
  }

  @Override
  public boolean isControlMessage() {
    return interim;
  }

  @Override
  public long getCost() {
    // Admission cost is request attachment bytes plus the client's estimated response size; for
    // example 4096 + 8192 gives 12288.
    return request.getTotalDataSize();
  }

  @Override
  public boolean expectsResponse() {
    // markResponded returns the previous flag, so only the first call for a request returns true.
    return !request.markResponded();
  }

  public RpcServerRequest getRequest() {
    return request;
  }

  @Override
  public ExecutionContext getExecutionContext() {
    // The response serves as its own execution context.
    return this;
  }
}
