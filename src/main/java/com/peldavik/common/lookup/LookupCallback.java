/*
 * Continues an asynchronous path resolution after one component lookup replies. The returned file
 * id becomes the parent for the next component, handed back to PathResolver.lookupComponent, so
 * each reply triggers the next request until the resolver reports success. An RPC error ends the
 * chain and reaches the caller's callback as the error response.
 */
package com.peldavik.common.lookup;

import com.peldavik.proto.MRCLOWLEVEL;
import com.peldavik.common.PathConstants;
import com.peldavik.foundation.PBRPCException;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.foundation.pbrpc.client.RpcControl;
import com.peldavik.foundation.pbrpc.client.ResponseCallback;
import com.peldavik.proto.MRCLOWLEVEL.LookupResponse;

class LookupCallback implements ResponseCallback {

  final PathConstants path;
  final int componentIndex;
  final Long snapshotVersion;
  final Callback callback;
  final PathResolver resolver;

  LookupCallback(PathResolver resolver, PathConstants path,
      int componentIndex, Long snapshotVersion, Callback callback) {
    this.resolver = resolver;
    this.path = path;
    this.componentIndex = componentIndex;
    this.snapshotVersion = snapshotVersion;
    this.callback = callback;
  }

  @Override
  public void handleResponse(RpcControl rpcControl) {
    try {
      MRCLOWLEVEL.LookupResponse response =
          (MRCLOWLEVEL.LookupResponse) rpcControl.getResponse();
      long parentId = response.getStat().getFileId();

      // The index advances by one; lookupComponent calls onSuccess once it equals the component
      // count.
      resolver.lookupComponent(parentId, path, componentIndex + 1,
          snapshotVersion, callback);
    } catch (PBRPCException pbe) {
      callback.onFailure(pbe.getErrorResponse());
    }
  }
}
