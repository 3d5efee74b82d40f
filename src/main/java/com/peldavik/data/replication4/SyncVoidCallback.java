/*
 * Completes a sync RPC that returns no data, stopping its timer and then reporting either a null
 * success or a converted error to the callback.
 */
package com.peldavik.data.replication4;

import com.peldavik.foundation.PBRPCException;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.foundation.pbrpc.client.ResponseCallback;
import com.peldavik.foundation.pbrpc.client.RpcControl;
import com.peldavik.metrics.HistogramTimer;
import com.peldavik.rpc.ErrorResponses;

class SyncVoidCallback implements ResponseCallback {

  final HistogramTimer session;
  final Callback callback;
  final RemoteReplicaClient client;

  SyncVoidCallback(RemoteReplicaClient client, HistogramTimer session, Callback callback) {
    this.client = client;
    this.session = session;
    this.callback = callback;
  }

  @Override
  public void handleResponse(RpcControl rpcControl) {
    // The timer stops before the response is read, so it is stopped on success and on failure
    // alike.
    session.stop();
    try {
      // The reply's contents are ignored; reading it only surfaces a failed call as an exception.
      rpcControl.getResponse();
      callback.onSuccess(null);
    } catch (PBRPCException e) {
      // Exceptions from reading the response map through fromIOException; any other throwable
      // becomes a storage error with its toString text.
      callback.onFailure(ErrorResponses.fromIOException(e));
    } catch (Throwable t) {
      callback.onFailure(ErrorResponses.storageError(t.toString()));
    }
  }
}
