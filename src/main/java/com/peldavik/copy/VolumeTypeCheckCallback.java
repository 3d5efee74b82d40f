/*
 * Gates a copy on the source volume's format. A recode copy fails with a message naming the volume
 * when the volume reports no recode support; otherwise the task goes on to load its destination.
 */
package com.peldavik.copy;

import com.peldavik.common.copy.CopyType;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.proto.RPC;

class VolumeTypeCheckCallback extends Callback {
  final CopyFilesTask2 task;

  VolumeTypeCheckCallback(CopyFilesTask2 task) {
    this.task = task;
  }

  public void handleSuccess(Boolean supportsRecodes) {
    // Other copy types proceed whatever the flag says, and because && short-circuits, the Boolean
    // is unboxed only for recode copies.
    if (task.jobSettings.getCopyType() == CopyType.RECODE && !supportsRecodes) {
      task.fail(
          "Volume "
              + task.jobSettings.getSource().getVolumeUuid().toStringUtf8()
              + " is of a legacy format that does not support recodes, please convert");
    } else {
      task.loadDestination();
    }
  }

  public void handleError(RPC.RPCHeader.ErrorResponse error) {
    task.handleError("Check volume type", error);
  }

  @Override
  public void handle(Object result) {
    handleSuccess((Boolean) result);
  }

  @Override
  public void onError(Object error) {
    handleError((RPC.RPCHeader.ErrorResponse) error);
  }
}
