/*
 * Completes a MultiTargetSender send once every target has reported. If any resolution failed, the
 * last error goes to the RpcControl's onError, even when other targets did resolve. If nothing
 * resolved, it delivers a synthesized IO_ERROR response. Otherwise the request goes to every
 * collected endpoint under its own call id, and all the calls share one ResponseAggregator, which
 * decides the outcome reported to the control.
 */
package com.peldavik.rpc;

import com.peldavik.proto.RPC;
import com.google.protobuf.Message;
import com.peldavik.foundation.concurrent.ExecutionContext;
import com.peldavik.foundation.pbrpc.client.RpcClientRequest;
import com.peldavik.foundation.pbrpc.client.RpcControl;
import com.peldavik.proto.RPC.ErrorType;
import com.peldavik.proto.RPC.MessageType;
import com.peldavik.proto.RPC.RPCHeader;
import com.peldavik.proto.RPC.RPCHeader.ErrorResponse;

import java.util.List;

/**
 * Waits until all targets have been resolved. Then, sends requests and collects the responses.
 *
 * <p>Operates on the list of targets of its <code>owner</code>.
 */
class ResolveAndSendCallback extends CountingCallback {

  final RpcControl control;
  final int serviceId;
  final int methodId;
  final Message request;
  final Long deadlineNanos;
  final int maxRetries;
  final MultiTargetSender owner;

  ResolveAndSendCallback(
      MultiTargetSender owner,
      int pendingResolves,
      RpcControl control,
      int serviceId,
      int methodId,
      Message request,
      Long deadlineNanos,
      int maxRetries) {
    // Starts the countdown at the number of resolve calls the sender makes.
    super(pendingResolves);
    this.owner = owner;
    this.control = control;
    this.serviceId = serviceId;
    this.methodId = methodId;
    this.request = request;
    this.deadlineNanos = deadlineNanos;
    this.maxRetries = maxRetries;
  }

  @Override
  void onResolved(List endpoints) {
    // Reached when every target resolved to null or an empty list, without any error.
    if (endpoints.isEmpty()) {
      RPC.RPCHeader.ErrorResponse errorResponse =
          ErrorResponses.getErrorResponse(
              RPC.ErrorType.IO_ERROR, "Target " + owner.targets + " could not be resolved.");
      // Call id 0 because no request was sent. The control gets this header with null host and
      // buffers, in the same way it receives a server error.
      RPC.RPCHeader header =
          RPC.RPCHeader.newBuilder()
              .setCallId(0)
              .setMessageType(RPC.MessageType.RPC_RESPONSE_ERROR)
              .setErrorResponse(errorResponse)
              .build();
      control.onResponse(null, header, null, null);
      return;
    }

    // delegation credentials with an access key must not be sent to multiple targets
    assert !(control.getDelegationCredentials() != null
        && control.getDelegationCredentials().hasAccessKeyId());
    // One aggregator for all endpoints: the first success wins, and failures are counted against
    // the number of endpoints, not the number of targets.
    ResponseAggregator responseListener =
        new ResponseAggregator(control, endpoints, owner.responseHandler);
    for (Endpoint resolved : (List<Endpoint>) endpoints) {
      // Each endpoint gets its own call id, and the seed mixes in that id so that requests created
      // within the same nanosecond still get different seeds.
      int callId = RequestIdGenerator.nextId();
      long randomSeed = System.nanoTime() ^ callId;
      RpcClientRequest requestToSend =
          new RpcClientRequest(
              control.getDelegationCredentials(),
              callId,
              serviceId,
              methodId,
              resolved,
              request,
              null,
              responseListener,
              randomSeed,
              ExecutionContext.currentPriority(),
              ExecutionContext.isTracing(),
              deadlineNanos,
              0,
              maxRetries,
              -1L);
      owner.client.sendRequest(requestToSend);
    }
  }

  @Override
  void onResolveFailed(RPC.RPCHeader.ErrorResponse response) {
    // Only the last recorded error's type and message reach the caller, with no host.
    control.onError(null, response.getErrorType(), response.getErrorMessage());
  }
}
