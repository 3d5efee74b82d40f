/*
 * Completes one asynchronous EC rebuild-state JNI call started by EcRebuildStateTask: both
 * outcomes stop the latency timer and undo the in-flight count the task added, failures also count
 * their POSIX errno, and then the result goes to the wrapped callback.
 */
package com.peldavik.client;

import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.metrics.MetricTimer;
import com.peldavik.proto.JNI;
import com.peldavik.proto.RPC;

class EcRebuildStateCallback extends Callback<JNI.EcRebuildState, RPC.RPCHeader.ErrorResponse> {

  final EcRebuildStateTask owner;
  final MetricTimer metrics;
  final Callback delegate;

  EcRebuildStateCallback(
      EcRebuildStateTask owner, MetricTimer metrics, Callback<JNI.EcRebuildState, ?> delegate) {
    this.owner = owner;
    this.metrics = metrics;
    this.delegate = delegate;
  }

  @Override
  public void handle(JNI.EcRebuildState value) {
    // The timer stops before the delegate runs, so the delegate's own work is not counted as JNI
    // latency.
    metrics.stop();
    MaintenanceJniClient.jniInflightMetric.add(owner.describeRequest(), -1.0);
    delegate.onSuccess(value);
  }

  @Override
  public void onError(RPC.RPCHeader.ErrorResponse failureresponse) {
    metrics.stop();
    MaintenanceJniClient.jniErrnoMetric.record(failureresponse.getPosixErrno().getNumber());
    MaintenanceJniClient.jniInflightMetric.add(owner.describeRequest(), -1.0);
    delegate.onFailure(failureresponse);
  }
}
