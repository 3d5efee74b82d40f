/*
 * Completes a backup-reset-state RPC by stopping its timer and then passing either the response's
 * backup reset state or a converted error to the callback.
 */
package com.peldavik.data.replication4;

import com.peldavik.foundation.PBRPCException;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.foundation.pbrpc.client.ResponseCallback;
import com.peldavik.foundation.pbrpc.client.RpcControl;
import com.peldavik.metrics.HistogramTimer;
import com.peldavik.proto.STORAGESERVICEREPLICATION;
import com.peldavik.rpc.ErrorResponses;

class BackupResetStateCallback implements ResponseCallback {
  final HistogramTimer session;
  final Callback callback;
  final RemoteReplicaClient client;

  BackupResetStateCallback(RemoteReplicaClient client, HistogramTimer session, Callback callback) {
    this.client = client;
    this.session = session;
    this.callback = callback;
  }

  @Override
  public void handleResponse(RpcControl rpcControl) {
    // The timer is stopped first, so it is stopped on success and on failure, and its time
    // excludes the callback's own work.
    session.stop();
    try {
      var response = (STORAGESERVICEREPLICATION.BackupResetStateResponse) rpcControl.getResponse();
      // The cast assumes the response is a BackupResetStateResponse; a response of any other type
      // ends in the Throwable branch below.
      callback.onSuccess(response.getBackupResetState());
    } catch (PBRPCException e) {
      // Exceptions raised while reading the response are turned into an error response by
      // fromIOException.
      callback.onFailure(ErrorResponses.fromIOException(e));
    } catch (Throwable t) {
      // Any other throwable becomes a storage error whose text is the throwable's toString output.
      callback.onFailure(ErrorResponses.storageError(t.toString()));
    }
  }
}
