/*
 * Per-request context handed to an RpcMethod. It carries the caller's identity, delegation
 * credentials, request id, target and timestamp, and is how the response or an error is sent, with
 * or without a trace callback.
 */
package com.peldavik.rpc;

import com.peldavik.proto.RPC;
import com.google.protobuf.ByteString;
import com.google.protobuf.Message;
import com.peldavik.authorization.ClientIdentity;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.proto.RPC.ErrorType;
import com.peldavik.proto.RPC.POSIXErrno;
import com.peldavik.proto.RPC.RPCHeader.ErrorResponse;
import com.peldavik.proto.RPC.UserCredentials;

import java.io.IOException;
import java.util.List;

public interface RpcContext {
  void sendResponse(Message header, List payload);

  /**
   * Unlike sendResponse, this variant declares IOException.
   */
  void sendResponseWithTrace(Message header, List payload, Callback trace) throws IOException;

  void sendErrorResponse(RPC.RPCHeader.ErrorResponse errorResponse);

  void sendError(RPC.ErrorType errorType, RPC.POSIXErrno posixError, String debugInfo, String logDetails);

  void sendError(RPC.ErrorType errorType, RPC.POSIXErrno posixError, String debugInfo);

  void setRpcTarget(String rpcTarget);

  ClientIdentity getClientIdentity();

  RPC.UserCredentials getDelegationCredentials();

  void setSessionToken(byte[] token);

  long getRequestId();

  /** The target this request was targeted at. */
  String getRpcTarget();

  ByteString getRpcTargetBytes();

  long getRequestTimestamp();

  void setCallback(CancelHandle callback);

  /**
   * Slot for per-request state, read back through getAttachment.
   */
  void setAttachment(Object attachment);

  Object getAttachment();
}
