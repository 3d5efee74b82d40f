/*
 * Relays the result of an object scrub to the RPC caller. A CheckObjectResponse is sent as the
 * reply with no payload and no in-flight counter to decrement. An error response is forwarded
 * unchanged.
 */
package com.peldavik.data;

import com.peldavik.proto.RPC;
import com.peldavik.proto.STORAGESERVICEMANAGEMENT;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.proto.RPC.RPCHeader.ErrorResponse;
import com.peldavik.proto.STORAGESERVICEMANAGEMENT.CheckObjectResponse;
import com.peldavik.rpc.RpcContext;

class CheckObjectCallback extends Callback {
  final StorageServiceManagementImpl service;
  final RpcContext rpcContext;

  CheckObjectCallback(StorageServiceManagementImpl service, RpcContext rpcContext) {
    this.service = service;
    this.rpcContext = rpcContext;
  }

  public void onCheckObjectResponse(
      STORAGESERVICEMANAGEMENT.CheckObjectResponse response) {
    StorageServiceManagementImpl.sendResponse(
        rpcContext, response, null /* responsePayload */, null /* inFlightCounter */);
  }

  public void onErrorResponse(RPC.RPCHeader.ErrorResponse errorResponse) {
    rpcContext.sendErrorResponse(errorResponse);
  }

  /**
   * The generic callback passes an untyped result, so any result of another type fails here with a
   * ClassCastException. onError makes the same cast for ErrorResponse.
   */
  @Override
  public void handle(Object output) {
    onCheckObjectResponse((STORAGESERVICEMANAGEMENT.CheckObjectResponse) output);
  }

  @Override
  public void onError(Object output) {
    onErrorResponse((RPC.RPCHeader.ErrorResponse) output);
  }
}
