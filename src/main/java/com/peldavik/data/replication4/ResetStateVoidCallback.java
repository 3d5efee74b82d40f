/*
 * Completes a reset-state RPC that returns no data, stopping its timer and reporting a null
 * success or a converted error to the callback.
 */
package com.peldavik.data.replication4;

import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.foundation.pbrpc.client.ResponseCallback;
import com.peldavik.foundation.pbrpc.client.RpcControl;
import com.peldavik.metrics.HistogramTimer;
import com.peldavik.rpc.ErrorResponses;

import java.io.IOException;

class ResetStateVoidCallback implements ResponseCallback {

  final HistogramTimer session;
  final Callback callback;
  final RemoteReplicaClient client;

  ResetStateVoidCallback(RemoteReplicaClient client, HistogramTimer session, Callback callback) {
    this.client = client;
    this.session = session;
    this.callback = callback;
  }

  @Override
  public void handleResponse(RpcControl rpcControl) {
    session.stop();
    try {
      // Reading the response serves only to raise the call's exception; the value is ignored.
      rpcControl.getResponse();
      callback.onSuccess(null);
    } catch (IOException e) {
      callback.onFailure(ErrorResponses.fromIOException(e));
    } catch (Throwable t) {
      callback.onFailure(ErrorResponses.storageError(t.toString()));
    }
  }
}
