/*
 * Receives the file ID found for the destination prefix during
 * DirectoryMapper.resolveRootDirectory. It stores that ID as the mapper's root directory ID, then
 * signals success. A lookup error is passed unchanged to the caller's callback.
 */
package com.peldavik.copyfiles;

import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.proto.RPC.RPCHeader.ErrorResponse;

/**
 * Callback for the root directory of a copy operation.
 */
class RootDirectoryCallback extends Callback<Long, Object> {
  final DirectoryMapper owner;
  final Callback<Void, Object> callback;

  RootDirectoryCallback(DirectoryMapper owner, Callback<Void, Object> callback) {
    this.owner = owner;
    this.callback = callback;
  }

  public void setRootDirectoryId(Long result) {
    // Mapping calls assert rootDirectoryId > 0, so it has to be stored before onSuccess lets them
    // begin.
    owner.rootDirectoryId = result;
    callback.onSuccess(null);
  }

  public void onLookupError(ErrorResponse errorResponse) {
    callback.onFailure(errorResponse);
  }

  @Override
  public void handle(Long result) {
    setRootDirectoryId(result);
  }

  @Override
  public void onError(Object error) {
    onLookupError((ErrorResponse) error);
  }

}
