/*
 * Queued request that fetches the erasure-coding rebuild state of one file through the JNI
 * connection. deliver first renews the stored open response through the owner's resolver and fails
 * early if that throws or yields null. Otherwise it starts the asynchronous call with an
 * EcRebuildStateCallback, which closes the in-flight gauge and latency timer that deliver opens.
 */
package com.peldavik.client;

import com.google.protobuf.ByteString;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.maintenance.rpc.RpcRequest;
import com.peldavik.f.volumeprogress.TrackedOperation;
import com.peldavik.metrics.MetricTimer;
import com.peldavik.proto.MRCLOWLEVEL;
import com.peldavik.proto.RPC;
import com.peldavik.rpc.ErrorResponses;

class EcRebuildStateTask extends RpcRequest {

  final MaintenanceJniClient owner;
  final ByteString fileId;
  final long generation;
  final MRCLOWLEVEL.openResponse openResponse;
  final long deadline;

  EcRebuildStateTask(
      MaintenanceJniClient owner,
      String initialDescription,
      int priority,
      TrackedOperation operation,
      ByteString fileId,
      long generation,
      MRCLOWLEVEL.openResponse initialOpenResponse,
      long deadlineS) {
    super(initialDescription, priority, operation);
    this.owner = owner;
    this.fileId = fileId;
    this.generation = generation;
    this.openResponse = initialOpenResponse;
    this.deadline = deadlineS;
  }

  @Override
  public void deliver(Callback callback) {
    MRCLOWLEVEL.openResponse resolvedResponse;
    try {
      resolvedResponse = owner.responseResolver.renewOpenResponse(fileId, generation, openResponse);
    } catch (ErrorResponseException e) {
      callback.onFailure(e.getErrorResponse());
      return;
    }
    // A null renewal is reported as an ENOENT failure, so the caller sees a missing file rather
    // than an empty state.
    if (resolvedResponse == null) {
      callback.onFailure(
          ErrorResponses.createWithErrno(
              RPC.ErrorType.ERRNO,
              RPC.POSIXErrno.POSIX_ERROR_ENOENT,
              "file moved to a remote location"));
      return;
    }
    // The gauge is raised only after both early exits, because only the callback created below
    // lowers it again.
    MaintenanceJniClient.jniInflightMetric.add(describeRequest(), 1.0);
    MetricTimer latency = MaintenanceJniClient.jniLatencyMetric.qualifiedTimer(describeRequest());
    owner.connection.getRebuildStateAsync(
        resolvedResponse,
        deadline,
        new EcRebuildStateCallback(this, latency, callback));
  }

  /**
   * Serves as the metric label for the gauge and the latency timer, in the same "jni=<name>" form
   * that JniTask builds.
   */
  String describeRequest() {
    return "jni=getEcRebuildState";
  }
}
