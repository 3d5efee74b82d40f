/*
 * Sends the StartCopy request for one copyworker job to the chosen worker once the preceding
 * asynchronous step succeeds, and passes that step's error to the job's transaction context. The
 * request is built from the job's source, target, offset and length. The volume's last-dispatch
 * metric is updated after the call is issued.
 */
package com.peldavik.metadata.copy;

import com.peldavik.proto.COPYWORKER;
import com.peldavik.proto.RPC;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.foundation.pbrpc.client.RpcControl;
import com.peldavik.proto.COPYWORKER.StartCopyRequest;
import com.peldavik.proto.COPYWORKER.StartCopyRequest.Builder;
import com.peldavik.proto.COPYWORKERServiceClient;
import com.peldavik.proto.RPC.RPCHeader.ErrorResponse;

class StartCopyCallback extends Callback {
  final CopyScheduler manager;
  final String copyworkerId;
  final CopyworkerJob copyTask;
  final RpcControl control;

  StartCopyCallback(CopyScheduler manager, String copyworkerId, CopyworkerJob copyTask, RpcControl control) {
    this.manager = manager;
    this.copyworkerId = copyworkerId;
    this.copyTask = copyTask;
    this.control = control;
  }

  @Override
  public void handle(Object result) {
    sendStartCopy((Void) result);
  }

  @Override
  public void onError(Object e) {
    reportError((RPC.RPCHeader.ErrorResponse) e);
  }

  public void sendStartCopy(Void x) {
    COPYWORKERServiceClient client = manager.workerPool.getClient(copyworkerId);

    // Open-ended jobs send length -1 but still give their copy length as the estimated byte count.
    COPYWORKER.StartCopyRequest.Builder request
        = COPYWORKER.StartCopyRequest.newBuilder().setSource(copyTask.getSource()).setTarget(
        copyTask.getTarget()).setStartOffset(copyTask.getCopyOffset()).setLength(copyTask.isOpenEnded() ? -1 : copyTask.getCopyLength()).setEstimatedBytesToCopy(copyTask.getCopyLength()).setDoNotTruncateTargetBeforeCopy(copyTask.isDoNotTruncateTargetBeforeCopy()).setCopyId(copyTask.getCopyId());
    // The task id is optional in the request and is set only when the job has one.
    if (copyTask.getTaskId() != null) {
      request.setTaskId(copyTask.getTaskId());
    }
    client.startCopy(request.build(), control);

    // Stamped right after startCopy is called, keyed by the job's volume.
    CopyScheduler.lastDispatchTimeMetric.counter(copyTask.getVolumeUuid()).set(System.currentTimeMillis());
  }

  public void reportError(RPC.RPCHeader.ErrorResponse e) {
    copyTask.getTransactionContext().onFailure(e);
  }
}
