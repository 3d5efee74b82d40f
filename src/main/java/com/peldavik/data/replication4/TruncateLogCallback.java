/*
 * Completes a get-truncate-log RPC by stopping its timer and passing the reply's list of truncate
 * log entries, or a converted error, to the callback.
 */
package com.peldavik.data.replication4;

import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.foundation.pbrpc.client.ResponseCallback;
import com.peldavik.foundation.pbrpc.client.RpcControl;
import com.peldavik.metrics.HistogramTimer;
import com.peldavik.proto.STORAGESERVICEREPLICATION;
import com.peldavik.rpc.ErrorResponses;

import java.io.IOException;

class TruncateLogCallback implements ResponseCallback {
  final HistogramTimer session;
  final Callback callback;
  final RemoteReplicaClient client;

  TruncateLogCallback(RemoteReplicaClient client, HistogramTimer session, Callback callback) {
    this.client = client;
    this.session = session;
    this.callback = callback;
  }

  @Override
  public void handleResponse(RpcControl rpcControl) {
    // Stopping first keeps the timer stopped on every outcome and excludes the callback's own work
    // from it.
    session.stop();
    try {
      var response =
          (STORAGESERVICEREPLICATION.GetTruncateLogResponse) rpcControl.getResponse();

      // Only the truncate log list reaches the callback; an empty log arrives as an empty list.
      callback.onSuccess(response.getTruncateLogList());
    } catch (IOException e) {
      // Any IOException maps through fromIOException; other throwables, such as a failed cast,
      // become a storage error with their toString text.
      callback.onFailure(ErrorResponses.fromIOException(e));
    } catch (Throwable t) {
      callback.onFailure(ErrorResponses.storageError(t.toString()));
    }
  }
}
