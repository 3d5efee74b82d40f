/*
 * Completes one asynchronous validateFileSize JNI call from ValidateFileSizeTask. On success or
 * error it stops the latency timer and removes the in-flight count the task added, errors also
 * count their POSIX errno, and the result is then forwarded to the delegate.
 */
package com.peldavik.client;

import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.metrics.MetricTimer;
import com.peldavik.proto.JNI;
import com.peldavik.proto.RPC;

class ValidateFileSizeCallback2
    extends Callback<JNI.ValidateFileSizeResponse, RPC.RPCHeader.ErrorResponse> {

  final ValidateFileSizeTask owner;
  final MetricTimer metrics;
  final Callback delegate;

  ValidateFileSizeCallback2(
      ValidateFileSizeTask owner, MetricTimer metrics, Callback<JNI.ValidateFileSizeResponse, ?> delegate) {
    this.owner = owner;
    this.metrics = metrics;
    this.delegate = delegate;
  }

  @Override
  public void handle(JNI.ValidateFileSizeResponse value) {
    metrics.stop();
    MaintenanceJniClient.jniInflightMetric.add(owner.describeRequest(), -1.0);
    delegate.onSuccess(value);
  }

  @Override
  public void onError(RPC.RPCHeader.ErrorResponse failureresponse) {
    metrics.stop();
    // Only the error path feeds the errno histogram.
    MaintenanceJniClient.jniErrnoMetric.record(failureresponse.getPosixErrno().getNumber());
    MaintenanceJniClient.jniInflightMetric.add(owner.describeRequest(), -1.0);
    delegate.onFailure(failureresponse);
  }
}
