/*
 * Completes a write RPC by stopping its timer and reporting either the default OSDWriteResponse or
 * a converted error to the callback.
 */
package com.peldavik.data.replication4;

import com.peldavik.foundation.PBRPCException;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.foundation.pbrpc.client.ResponseCallback;
import com.peldavik.foundation.pbrpc.client.RpcControl;
import com.peldavik.metrics.HistogramTimer;
import com.peldavik.proto.GlobalTypes;
import com.peldavik.rpc.ErrorResponses;

class WriteResponseCallback implements ResponseCallback {
  final HistogramTimer session;
  final Callback callback;
  final RemoteReplicaClient client;

  WriteResponseCallback(RemoteReplicaClient client, HistogramTimer session, Callback callback) {
    this.client = client;
    this.session = session;
    this.callback = callback;
  }

  @Override
  public void handleResponse(RpcControl rpcControl) {
    session.stop();
    try {
      // The reply is read only so that a failed call raises its exception, and its contents are
      // discarded.
      rpcControl.getResponse();
      // Success always carries the empty default instance, so the callback never sees a file size
      // update from the reply.
      callback.onSuccess(GlobalTypes.OSDWriteResponse.getDefaultInstance());
    } catch (PBRPCException e) {
      // Exceptions from reading the response map through fromIOException; any other throwable
      // becomes a storage error with its toString text.
      callback.onFailure(ErrorResponses.fromIOException(e));
    } catch (Throwable t) {
      callback.onFailure(ErrorResponses.storageError(t.toString()));
    }
  }
}
