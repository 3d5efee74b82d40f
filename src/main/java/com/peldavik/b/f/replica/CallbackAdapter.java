/*
 * Adapts a Callback to an ErrorAwareRunnable for one database: success is not handled inline but
 * queued as a CallbackSuccessTask on the database's sequencer, while errors go straight to
 * deliverError on the calling thread.
 */
package com.peldavik.b.f.replica;

import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.foundation.concurrent.ErrorAwareRunnable;
import com.peldavik.proto.RPC.RPCHeader;

class CallbackAdapter extends Callback {
  final ErrorAwareRunnable callback;
  final ReplicaLogState database;

  CallbackAdapter(ReplicaLogState database, ErrorAwareRunnable callback) {
    this.database = database;
    this.callback = callback;
  }

  public void handleSuccess(Void result) {
    database.execute(new CallbackSuccessTask(this, database));
  }

  public void handleError(RPCHeader.ErrorResponse error) {
    callback.deliverError(error);
  }

  @Override
  public void handle(Object result) {
    // A result of any type other than Void, or an error other than ErrorResponse, fails with
    // ClassCastException.
    handleSuccess((Void) result);
  }

  @Override
  public void onError(Object error) {
    handleError((RPCHeader.ErrorResponse) error);
  }
}
