/*
 * Completes an initial fast-write RPC by stopping its timer and then passing the write response
 * nested in the reply, or a converted error, to the callback.
 */
package com.peldavik.data.replication4;

import com.peldavik.foundation.PBRPCException;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.foundation.pbrpc.client.ResponseCallback;
import com.peldavik.foundation.pbrpc.client.RpcControl;
import com.peldavik.metrics.HistogramTimer;
import com.peldavik.proto.STORAGESERVICEREPLICATION;
import com.peldavik.rpc.ErrorResponses;

class InitialFastWriteCallback implements ResponseCallback {
  final HistogramTimer session;
  final Callback callback;
  final RemoteReplicaClient client;

  InitialFastWriteCallback(RemoteReplicaClient client, HistogramTimer session, Callback callback) {
    this.client = client;
    this.session = session;
    this.callback = callback;
  }

  @Override
  public void handleResponse(RpcControl rpcControl) {
    // Stopping first means the timer is stopped on every outcome and excludes the time spent in
    // the callback.
    session.stop();
    try {
      var response = (STORAGESERVICEREPLICATION.InitialFastWriteResponse) rpcControl.getResponse();

      // Only the nested write response is passed on; the rest of the InitialFastWriteResponse is
      // dropped.
      callback.onSuccess(response.getWriteResponse());
    } catch (PBRPCException e) {
      // Exceptions from reading the response map through fromIOException; anything else, such as a
      // failed cast, becomes a storage error with its toString text.
      callback.onFailure(ErrorResponses.fromIOException(e));
    } catch (Throwable t) {
      callback.onFailure(ErrorResponses.storageError(t.toString()));
    }
  }
}
