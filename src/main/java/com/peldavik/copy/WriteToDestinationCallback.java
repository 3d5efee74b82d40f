package com.peldavik.copy;

import com.google.protobuf.ByteString;
import com.peldavik.copyfiles.MrcMetadataClient;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.proto.RPC;

/**
 * Continues the access check of a run-as-user job once the path of its location is resolved: the
 * access flags are then checked on the directory found.
 */
class WriteToDestinationCallback extends Callback<Long, RPC.RPCHeader.ErrorResponse> {
  final ByteString pathPrefix;
  final int flags;
  final MrcMetadataClient dstClient;
  final Callback<Void, RPC.RPCHeader.ErrorResponse> callback;

  WriteToDestinationCallback(ByteString pathPrefix, int flags, MrcMetadataClient dstClient,
      Callback<Void, RPC.RPCHeader.ErrorResponse> callback) {
    this.pathPrefix = pathPrefix;
    this.flags = flags;
    this.dstClient = dstClient;
    this.callback = callback;
  }

  @Override
  public void handle(Long rootInode) {
    // The resolved root inode, with the prefix and flags, goes on to createOnDestination, which
    // reports to the same callback.
    CopyJobFactory.createOnDestination(rootInode, pathPrefix, flags, dstClient, callback);
  }

  @Override
  public void onError(RPC.RPCHeader.ErrorResponse error) {
    // A failed resolution ends the access check with that error, unchanged.
    callback.onFailure(error);
  }
}
