/*
 * Turns a completed protobuf RPC into a success or a failure on a Callback. The response message
 * passes through the optional mapper, and the mapped value goes to onSuccess. A PBRPCException
 * raised while reading the response is converted to an ErrorResponse. That error is logged at
 * debug level with the request description and then sent to onFailure.
 */
package com.peldavik.copyfiles;

import com.google.protobuf.Message;
import com.peldavik.foundation.PBRPCException;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.foundation.pbrpc.client.ResponseCallback;
import com.peldavik.foundation.pbrpc.client.RpcControl;
import com.peldavik.proto.RPC.RPCHeader;
import com.peldavik.rpc.ErrorResponses;

import java.util.function.Function;

class RpcResponseHandler implements ResponseCallback {
  final MrcMetadataClient client;
  final Callback callback;
  final Function mapper;
  final RpcRequestDescription description;

  RpcResponseHandler(
      MrcMetadataClient client,
      Callback callback,
      Function mapper,
      RpcRequestDescription description) {
    this.client = client;
    this.callback = callback;
    this.mapper = mapper;
    this.description = description;
  }

  @Override
  public void handleResponse(RpcControl control) {
    try {
      Message response = control.getResponse();
      // Without a mapper the callback still succeeds, with a null value.
      Object mapped = mapper != null ? mapper.apply(response) : null;
      callback.onSuccess(mapped);
    } catch (PBRPCException e) {
      RPCHeader.ErrorResponse error = ErrorResponses.fromIOException(e);
      Logging.logMessage(
          Logging.LEVEL_DEBUG,
          MrcMetadataClient.class,
          "Failed performing %s request with error: %s (%s)",
          description,
          e.getMessage(),
          error);
      callback.onFailure(error);
    }
  }
}
