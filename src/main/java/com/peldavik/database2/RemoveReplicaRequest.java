/*
 * Callback run once the database holds the primary role: on success it performs the replica
 * removal, and on failure it hands the error to the caller's callback.
 */
package com.peldavik.database2;

import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.proto.RPC.RPCHeader.ErrorResponse;

/**
 * Removes a replica once this database holds the primary role.
 */
class RemoveReplicaRequest extends Callback {
  final Database owner;
  final String deviceName;
  final long expectedVersion;
  final Callback callback;

  RemoveReplicaRequest(Database database, String deviceName, long expectedVersion, Callback callback) {
    this.owner = database;
    this.deviceName = deviceName;
    this.expectedVersion = expectedVersion;
    this.callback = callback;
  }

  @Override
  public void handle(Object result) {
    // The primary-role result is ignored; the caller's callback goes on to receive the outcome of
    // the removal itself.
    owner.removeReplicaInternal(deviceName, expectedVersion, false, callback);
  }

  @Override
  public void onError(Object error) {
    callback.onFailure((ErrorResponse) error);
  }
}
