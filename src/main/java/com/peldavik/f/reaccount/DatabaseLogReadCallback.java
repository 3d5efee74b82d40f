/*
 * Forwards the outcome of the database log read to the shared read callback. A success is tagged
 * DATABASE_LOG, so the receiver knows which read finished, and an error response is passed on
 * unchanged.
 */
package com.peldavik.f.reaccount;

import static com.peldavik.f.reaccount.ReadSource.DATABASE_LOG;

import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.proto.RPC.RPCHeader.ErrorResponse;

class DatabaseLogReadCallback extends Callback {
  final Callback next;
  final ReaccountTask owner;

  DatabaseLogReadCallback(ReaccountTask owner, Callback next) {
    this.owner = owner;
    this.next = next;
  }

  public void onDatabaseLogRead(Void aVoid) {
    this.next.onSuccess(DATABASE_LOG);
  }

  public void handleError(ErrorResponse error) {
    this.next.onFailure(error);
  }

  @Override
  public void handle(Object result) {
    onDatabaseLogRead((Void) result);
  }

  @Override
  public void onError(Object error) {
    handleError((ErrorResponse) error);
  }
}
