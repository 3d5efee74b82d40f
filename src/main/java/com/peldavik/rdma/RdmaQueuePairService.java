/*
 * Handles a queue-pair connect call. The request is serialized into a direct buffer and passed,
 * with the caller's raw IP address, to RdmaBridge.connectQueuePair. That call returns a reply
 * length, fills a response buffer and stores the local queue pair number in a one-slot array. The
 * reply is then parsed as a ConnectQueuePairResponse. A zero or negative length, a null parse
 * result or a reply without a remote queue pair number ends the call with an internal error. On
 * success, the local and remote numbers are registered with the client identity in the
 * QueuePairRegistry before the reply is sent back.
 */
package com.peldavik.rdma;

import lombok.SneakyThrows;

import com.peldavik.proto.VERBS;
import com.google.protobuf.CodedOutputStream;
import com.peldavik.authorization.ClientIdentity;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.proto.VERBS.ConnectQueuePairRequest;
import com.peldavik.proto.VERBS.ConnectQueuePairResponse;
import com.peldavik.proto.VERBSServiceSkeleton;
import com.peldavik.rpc.ErrorResponses;
import com.peldavik.rpc.RpcContext;

import java.nio.ByteBuffer;

/**
 * Implements the {@link VERBSServiceSkeleton} for the RDMA service.
 */
public class RdmaQueuePairService extends VERBSServiceSkeleton {
  /**
   * Fixed capacity of the reply buffer; a reported reply length above it makes the later limit
   * call throw IllegalArgumentException.
   */
  private final static int QUEUE_BUFFER_SIZE = 4096;
  private final QueuePairRegistry connectionManager;

  RdmaQueuePairService(QueuePairRegistry connectionManager) {
    this.connectionManager = connectionManager;
  }

  @Override
  @SneakyThrows
  public void connectQueuePair(VERBS.ConnectQueuePairRequest request, RpcContext ctx) {
    // Sized exactly to the serialized request, so the buffer holds the encoded message and nothing
    // else.
    ByteBuffer requestBuffer = ByteBuffer.allocateDirect(request.getSerializedSize());
    ByteBuffer responseBuffer = ByteBuffer.allocateDirect(QUEUE_BUFFER_SIZE);
    request.writeTo(CodedOutputStream.newInstance(requestBuffer));
    Logging.logMessage(Logging.LEVEL_DEBUG, this, "Server received connect request to %s", request.toString());

    // Raw bytes of the client's IP address: 4 for IPv4, 16 for IPv6.
    byte[] sourceAddress = ctx.getClientIdentity().getClientAddress().getAddress().getAddress();

    // One-element array used as an out parameter; the bridge call stores the local queue pair
    // number in slot 0, which is read again at registration.
    int[] localQpResult = new int[1];
    int messageLength = RdmaBridge.connectQueuePair(sourceAddress, requestBuffer, responseBuffer, localQpResult);
    if (messageLength <= 0) {
      Logging.logMessage(Logging.LEVEL_DEBUG, this, "Could not connect queue pair");
      ctx.sendErrorResponse(ErrorResponses.internalError("Could not connect queue pair"));
      return;
    }

    VERBS.ConnectQueuePairResponse connectResponse;
    // Restricts parsing to the bytes the bridge reported; for example, a length of 37 means only
    // the first 37 bytes are decoded.
    responseBuffer.limit(messageLength);
    // Because of @SneakyThrows, a malformed reply leaves this method as an
    // InvalidProtocolBufferException rather than as an error response.
    connectResponse = VERBS.ConnectQueuePairResponse.parseFrom(responseBuffer);
    if (connectResponse == null) {
      Logging.logMessage(Logging.LEVEL_DEBUG, this, "Could not parse verbs connect response");
      ctx.sendErrorResponse(ErrorResponses.internalError("Could not parse verbs connect response"));
      return;
    }

    if (!connectResponse.getAddress().hasQpn()) {
      Logging.logMessage(Logging.LEVEL_DEBUG, this, "Could not create queue pair");
      ctx.sendErrorResponse(ErrorResponses.internalError("Could not create queue pair"));
      return;
    }

    ClientIdentity clientIdentity = ctx.getClientIdentity();

    Logging.logMessage(Logging.LEVEL_DEBUG, this, "Got client identity on qp connect: %s", clientIdentity.toString());
    connectionManager.registerQueuePair(localQpResult[0], connectResponse.getAddress().getQpn(), clientIdentity);

    Logging.logMessage(Logging.LEVEL_DEBUG, this, "Connection successful to local qp %s", connectResponse.getAddress().toString());
    ctx.sendResponse(connectResponse, null);
  }
}
