/*
 * Callback that log-batch processing reports to once a batch is applied. It turns the LSN reached
 * into a FetchResult through the owning ReplicationStateTask and hands that result to the outer
 * callback. It uses the next log position and target-LSN flag captured when the response was
 * parsed. Errors of type CANCELLED become an aborted result delivered as success, and all other
 * errors are forwarded as failures.
 */
package com.peldavik.replication.state;

import com.peldavik.proto.DBREPLICATION;
import com.peldavik.proto.RPC;
import com.peldavik.replication.log.LogSequenceNumber;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.proto.DBREPLICATION.LogPosition;
import com.peldavik.proto.RPC.ErrorType;
import com.peldavik.proto.RPC.RPCHeader.ErrorResponse;

class FetchCallback extends Callback {
  final ChunkRequest requestedChunk;
  final String dbName;
  final DBREPLICATION.LogPosition nextLogPosition;
  final boolean reachedTargetLsn;
  final Callback callback;
  final ReplicationStateTask owner;

  FetchCallback(ReplicationStateTask owner, ChunkRequest requestedChunk, String dbName,
      DBREPLICATION.LogPosition nextLogPosition, boolean reachedTargetLsn, Callback callback) {
    this.owner = owner;
    this.requestedChunk = requestedChunk;
    this.dbName = dbName;
    this.nextLogPosition = nextLogPosition;
    this.reachedTargetLsn = reachedTargetLsn;
    this.callback = callback;
  }

  public void retryFetch(LogSequenceNumber fetchedLsn) {
    // createFetchResult also records the LSN in the last-fetched-LSN metric.
    FetchResult result = owner.createFetchResult(this.requestedChunk,
        this.dbName, this.nextLogPosition, this.reachedTargetLsn, fetchedLsn,
        this.callback);
    this.callback.onSuccess(result);
  }

  public void handleErrorResponse(RPC.RPCHeader.ErrorResponse error) {
    // Cancellation thus ends the fetch as a normal aborted outcome rather than as an error.
    if (error.getErrorType() == RPC.ErrorType.CANCELLED) {
      this.callback.onSuccess(FetchResult.abortedResult(error.getErrorMessage()));
    } else {
      this.callback.onFailure(error);
    }

  }

  @Override
  public void handle(Object o) {
    retryFetch((LogSequenceNumber) o);
  }

  @Override
  public void onError(Object error) {
    handleErrorResponse((RPC.RPCHeader.ErrorResponse) error);

  }
}
