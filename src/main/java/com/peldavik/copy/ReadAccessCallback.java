/*
 * Receives the outcome of setDirectoryFlags started by CopyJobFactory.createOnDestination and
 * forwards it to the caller's callback.
 */
package com.peldavik.copy;

import com.peldavik.proto.RPC;
import com.google.protobuf.ByteString;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.copyfiles.MrcMetadataClient;
import com.peldavik.proto.RPC.RPCHeader.ErrorResponse;
import com.peldavik.rpc.ErrorResponses;

/**
 * Rewrites any access failure as an invalid-arguments error naming the path and volume; success
 * passes through unchanged.
 */
class ReadAccessCallback extends Callback<Void, RPC.RPCHeader.ErrorResponse> {
  final Callback<Void, RPC.RPCHeader.ErrorResponse> callback;
  final ByteString path;
  /**
   * Used only to name the volume in the error text.
   */
  final MrcMetadataClient destination;

  ReadAccessCallback(Callback<Void, RPC.RPCHeader.ErrorResponse> callback, ByteString relativePath,
      MrcMetadataClient dstClient) {
    this.callback = callback;
    this.path = relativePath;
    this.destination = dstClient;
  }

  @Override
  public void handle(Void result) {
    this.callback.onSuccess(result);
  }

  @Override
  public void onError(RPC.RPCHeader.ErrorResponse error) {
    // The original error type is dropped and only its message is kept, so path /a on volume v
    // gives "Cannot access path /a of the volume v due to: " followed by that message.
    this.callback.onFailure(ErrorResponses.invalidArguments("Cannot access path "
        + path.toStringUtf8() + " of the volume "
        + destination.getVolumeUuid() + " due to: " + error.getErrorMessage()));
  }
}
