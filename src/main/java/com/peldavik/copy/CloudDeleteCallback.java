/*
 * Handles the outcome of deleting a remote file's data. The tracked operation is closed first on
 * both paths. After a successful delete, the stub record for path and generation is dropped
 * through the owner's metadata client, and the caller's callback is handed to that second step
 * instead of being completed here.
 */
package com.peldavik.copy;

import com.peldavik.proto.MRCDATAMODEL;
import com.peldavik.proto.RPC;
import com.google.protobuf.ByteString;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.f.volumeprogress.TrackedOperation;
import com.peldavik.proto.MRCDATAMODEL.RemoteFileStub;
import com.peldavik.proto.RPC.RPCHeader.ErrorResponse;

/**
 * Stops and finishes the tracked operation on both outcomes. Only on success does it go on to
 * forget the stub, and its result becomes the caller's result.
 */
class CloudDeleteCallback extends Callback<Void, RPC.RPCHeader.ErrorResponse> {
  final TrackedOperation deleteOperation;
  final ByteString path;
  /**
   * Holds the volume snapshot id given to the constructor; it is passed unchanged to
   * forgetOrphanedFileStub.
   */
  final long generation;
  final MRCDATAMODEL.RemoteFileStub stub;
  final Callback<Void, RPC.RPCHeader.ErrorResponse> callback;
  final RemoteFileDeleter owner;

  CloudDeleteCallback(RemoteFileDeleter owner,
      TrackedOperation deleteOperation,
      ByteString path,
      long volumeSnapshotId,
      MRCDATAMODEL.RemoteFileStub stub,
      Callback<Void, RPC.RPCHeader.ErrorResponse> callback) {
    this.owner = owner;
    this.deleteOperation = deleteOperation;
    this.path = path;
    this.generation = volumeSnapshotId;
    this.stub = stub;
    this.callback = callback;
  }

  @Override
  public void handle(Void result) {
    this.deleteOperation.markStopped();
    this.deleteOperation.finish();
    // If forgetting the stub fails, the caller sees a failure even though the delete itself
    // succeeded.
    owner.metadataClient.forgetOrphanedFileStub(path, generation, stub, callback);
  }

  @Override
  public void onError(RPC.RPCHeader.ErrorResponse error) {
    this.deleteOperation.markStopped();
    this.deleteOperation.finish();
    callback.onFailure(error);
  }
}
