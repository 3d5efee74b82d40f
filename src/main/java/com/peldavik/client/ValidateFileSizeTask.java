/*
 * Queued request that asks the JNI connection to validate one file's size. deliver renews the
 * stored open response through the owner's resolver and reports resolver errors as failures.
 * Otherwise it starts the asynchronous call with a ValidateFileSizeCallback2, which closes the
 * timer and gauge opened here.
 */
package com.peldavik.client;

import com.google.protobuf.ByteString;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.maintenance.rpc.RpcRequest;
import com.peldavik.f.volumeprogress.TrackedOperation;
import com.peldavik.metrics.MetricTimer;
import com.peldavik.proto.JNI;
import com.peldavik.proto.MRCLOWLEVEL;

class ValidateFileSizeTask extends RpcRequest {

  final MaintenanceJniClient owner;
  final ByteString fileId;
  final long expectedSize;
  final MRCLOWLEVEL.openResponse openResponse;

  ValidateFileSizeTask(
      MaintenanceJniClient owner,
      String initialDescription,
      int priority,
      TrackedOperation operation,
      ByteString fileId,
      long expectedSize,
      MRCLOWLEVEL.openResponse initialOpenResponse) {
    super(initialDescription, priority, operation);
    this.owner = owner;
    this.fileId = fileId;
    this.expectedSize = expectedSize;
    this.openResponse = initialOpenResponse;
  }

  @Override
  public void deliver(Callback callback) {
    MRCLOWLEVEL.openResponse resolvedResponse;
    try {
      resolvedResponse = owner.responseResolver.renewOpenResponse(fileId, expectedSize, openResponse);
    } catch (ErrorResponseException e) {
      callback.onFailure(e.getErrorResponse());
      return;
    }
    if (resolvedResponse == null) {
      // Unlike in EcRebuildStateTask, a null renewal counts as success with an empty default
      // response, and no JNI call or metric update is made.
      callback.onSuccess(JNI.ValidateFileSizeResponse.getDefaultInstance());
      return;
    }
    // Raised only once the call is certain to be made, since only the callback lowers it again.
    MaintenanceJniClient.jniInflightMetric.add(describeRequest(), 1.0);
    MetricTimer latency = MaintenanceJniClient.jniLatencyMetric.qualifiedTimer(describeRequest());
    owner.connection.validateFileSizeAsync(
        resolvedResponse,
        new ValidateFileSizeCallback2(this, latency, callback));
  }

  String describeRequest() {
    return "jni=validateFileSize";
  }
}
