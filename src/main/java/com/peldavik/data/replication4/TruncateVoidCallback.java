/*
 * Completes a truncate RPC that returns no data, stopping its timer and then reporting a null
 * success or a converted error to the callback.
 */
package com.peldavik.data.replication4;

import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.foundation.pbrpc.client.ResponseCallback;
import com.peldavik.foundation.pbrpc.client.RpcControl;
import com.peldavik.metrics.HistogramTimer;
import com.peldavik.rpc.ErrorResponses;

import java.io.IOException;

class TruncateVoidCallback implements ResponseCallback {
  final HistogramTimer session;
  final Callback callback;
  final RemoteReplicaClient client;

  TruncateVoidCallback(RemoteReplicaClient client, HistogramTimer session, Callback callback) {
    this.client = client;
    this.session = session;
    this.callback = callback;
  }

  @Override
  public void handleResponse(RpcControl rpcControl) {
    session.stop();
    try {
      // The response is read only so that a failed call raises its exception; its contents are
      // ignored.
      rpcControl.getResponse();
      callback.onSuccess(null);
    } catch (IOException e) {
      // Any IOException maps through fromIOException; every other throwable becomes a storage
      // error carrying its toString text.
      callback.onFailure(ErrorResponses.fromIOException(e));
    } catch (Throwable t) {
      callback.onFailure(ErrorResponses.storageError(t.toString()));
    }
  }
}
